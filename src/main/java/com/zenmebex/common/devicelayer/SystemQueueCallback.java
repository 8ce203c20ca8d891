/*
 * Carries queue and call events to the thread of a chosen Handler. Each capitalized method, such
 * as ConnectSuccess or Refuse, posts a Runnable to the handler given at construction, and that
 * Runnable runs the matching on-prefixed hook. Subclasses override only the hooks they need; every
 * hook except onError has an empty default. With a null handler, every event is dropped, which is
 * how EmptySystemQueueCallback ignores all events.
 */
package com.zenmebex.common.devicelayer;

import android.os.Handler;

import org.json.JSONObject;

public abstract class SystemQueueCallback {

    /**
     * The hooks run on the thread of this handler's looper; for example, a handler made on the UI
     * thread delivers them there.
     */
    private Handler handler = null;

    public SystemQueueCallback(Handler handler) {
        this.handler = handler;
    }

    public void Error() {
        // Nothing is queued for later: without a handler, the event is lost, not deferred.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onError();
                }
            });
        }
    }

    /**
     * data is captured as final so the posted Runnable hands the same object to onDoctorData.
     */
    public void DoctorData(final JSONObject data) {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onDoctorData(data);
                }
            });
        }
    }

    protected void onDoctorData(JSONObject data) {
    }

    public void ConnectSuccess() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onConnectSuccess();
                }
            });
        }
    }

    public void onConnectSuccess() {

    }

    public void ConnectFail() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onConnectFail();
                }
            });
        }
    }

    public void onConnectFail() {

    }

    //排队成功
    public void LineUpSuccess() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onLineUpSuccess();
                }
            });
        }
    }

    public void onLineUpSuccess() {

    }

    //排队中
    public void WaitingAnswer() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onWaitingAnswer();
                }
            });
        }
    }

    protected void onWaitingAnswer() {

    }

    //有通话请求
    public void CallRequestIncoming() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onCallRequestIncoming();
                }
            });
        }
    }

    public void onCallRequestIncoming() {

    }

    //开始视频
    public void CallStart() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onCallStart();
                }
            });
        }
    }

    public void onCallStart() {

    }

    /**
     * message is captured as final and passed unchanged to onShowMediaRecord on the handler's
     * thread.
     */
    public void ShowMediaRecord(final String message) {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onShowMediaRecord(message);
                }
            });
        }
    }

    protected void onShowMediaRecord(String message) {

    }

    //有通话被拒绝
    public void Refuse() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onRefuse();
                }
            });
        }
    }

    protected void onRefuse() {

    }

    //登录成功
    public  void loginSuccess(){
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    onLoginSuccess();
                }
            });
        }
    }
    protected void onLoginSuccess() {

    }

    /**
     * The only abstract hook, so every concrete subclass must decide how to handle errors, even if
     * only by ignoring them.
     */
    public abstract void onError();

    /**
     * Passes a null handler, so none of its events are ever posted and none of its hooks run.
     */
    public static class EmptySystemQueueCallback extends SystemQueueCallback {

        public EmptySystemQueueCallback() {
            super(null);
        }

        @Override
        public void onError() {

        }
    }
}
