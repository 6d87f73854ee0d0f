/*
 * A bound service that polls the server sync call every 20 seconds for the asset id passed at bind
 * time. Clients talk to it through a Messenger. Message 4 registers the reply messenger, message 2
 * starts polling on a pool thread, and each "OK" reply sends a what-0 message back. Unbinding sets
 * stopped and cancels the task, and an "AUTH" reply stops the service. assetId, stopped and
 * replyMessenger are shared between the main thread and the poll thread.
 */
package com.peltetro.kidssecure.common.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.common.model.KidsSecureApi;

public class LocationService extends Service {

    public final Messenger messenger = new Messenger(new IncomingHandler());

    public Context context;
    public boolean stopped;
    public int assetId;
    public LocationPollTask pollTask;
    public Messenger replyMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        // -1 when the extra is missing; the start message then refuses to poll.
        assetId = intent.getIntExtra("asset_id", -1);

        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(pollTask != null) {
            // The loop reads this flag after each sleep, and cancel(true) interrupts the sleeping
            // thread so that check happens right away.
            stopped = true;
            pollTask.cancel(true);
        }
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                {
                    // Start polling for the bound asset
                    if(LocationService.this.assetId >= 0) {
                        pollTask = new LocationPollTask();
                        // The pool executor keeps this endless loop off the serial executor that
                        // other AsyncTasks share.
                        pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                }
                case 4:
                {
                    // Register the client that receives sync replies
                    if(msg.replyTo != null) {
                        replyMessenger = msg.replyTo;
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }


    public class LocationPollTask extends AsyncTask<Void, Void, Void>{
        @Override
        public Void doInBackground(Void... voids) {
            pollLoop();
            return null;
        }
    }

    public final void pollLoop(){
        // Starting at 0 makes the first elapsed time huge, so the first poll is sent without
        // waiting.
        long lastPolled = 0;
        while(true){
            long timeSinceLastPoll = System.currentTimeMillis() - lastPolled;
            if(timeSinceLastPoll < 20000L){
                try {
                    // Sleeps only the rest of the interval; if the last poll began 3000 ms ago, it
                    // sleeps 17000 ms.
                    Thread.sleep(20000L - timeSinceLastPoll);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(stopped){
                break;
            }
            // Taken before the request, so the 20 s interval runs from the start of one poll to
            // the start of the next.
            lastPolled = System.currentTimeMillis();
            String response = KidsSecureApi.syncStudent(context, assetId);
            // AUTH ends the polling. Other replies than OK are ignored, and the next poll follows.
            if(response.equals("AUTH")){
                // Authentication error, stop service
                LocationService.this.stopSelf();
                break;
            }
            else if(response.equals("OK")) {
                try {
                    // A bare what-0 message with no data tells the client that a sync succeeded.
                    replyMessenger.send(Message.obtain(null, 0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
