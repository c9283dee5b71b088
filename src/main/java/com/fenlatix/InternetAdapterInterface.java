package com.fenlatix;

/**
 * The Interface should be implemented in your activity that will use the InternetAdapter class,
 * this will let you manage the communication between your activity and the class.
 */
interface InternetAdapterInterface
{
    /**
     * Specify the code to run at the finish of the {@link AsyncTask#doInBackground(Object...)}
     * method in the InternetAdapter class.
     *
     * @param data          the data retrieved from the InternetAdapter class
     */
    void onPostExecution(Object data, String statementType);

    /**
     * Code to run during the {@link AsyncTask#doInBackground(Object...)} method in the
     * InternetAdapter class.
     *
     * @param data          the data retrieved from the InternetAdapter class
     */
    void onBackgroundExecution(Object data, String statementType);

    /**
     * Specify the code to run at the start of the {@link AsyncTask#doInBackground(Object...)}
     * method in the InternetAdapter class.
     */
    void onPreExecution();

    /**
     * Code to run when the {@link AsyncTask#doInBackground(Object...)} method in the
     * InternetAdapter class is cancelled.
     */
    void onCancelledExecution();
}
