package com.fenlatix;

/**
 * The Interface should be implemented in your activity that will use the InternetAdapter class,
 * this will let you manage the communication between your activity and the class.
 */
interface InternetAdapterProgressInterface {

    /**
     * Code to run when the InternetAdapter class reports progress.
     *
     * @param data the data retrieved from the InternetAdapter class
     */
    void onProgressExecutionUpdate(String data);
}
