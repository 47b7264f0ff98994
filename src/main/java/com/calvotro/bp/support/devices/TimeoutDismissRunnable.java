/*
 * Posted by DiscoverTimeoutRunnable after the not-found message, it closes the manager's progress
 * dialog whenever one exists, showing or not.
 */
package com.calvotro.bp.support.devices;

class TimeoutDismissRunnable implements Runnable {
    final DiscoverTimeoutRunnable timeoutRunnable;

    TimeoutDismissRunnable(DiscoverTimeoutRunnable timeoutRunnable) {
        this.timeoutRunnable = timeoutRunnable;
    }

    @Override
    public void run() {
        if (timeoutRunnable.discoverRunnable.deviceManager.progress.getDialog() != null) {
            timeoutRunnable.discoverRunnable.deviceManager.progress.getDialog().dismiss();
        }
    }
}
