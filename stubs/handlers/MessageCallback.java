/* Stand-in for outside library code: hands a handler's messages to the wrapper's control call. */
package handlers;

import android.os.Handler;
import android.os.Message;

import app.location.TaskWrapper;

public final class MessageCallback implements Handler.Callback {
    private final TaskWrapper wrapper;

    public MessageCallback(TaskWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public boolean handleMessage(Message message) {
        return wrapper.onControl(message.what, message.arg1, message.getData());
    }
}
