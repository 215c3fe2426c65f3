/*
 * Posting is decoupled from dispatching. post adds to an unbounded queue and returns at once,
 * while one daemon thread, started by the constructor, takes messages in arrival order and hands
 * each to the event dispatcher.
 */
package internal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.obterel.KX.manager.main.ManagerFacade;

/**
 * Internal messages, taken in order by one thread and dispatched as events about their receiver.
 */
public class MessageQueue {
    private final BlockingQueue<InternalMessage> queue = new LinkedBlockingQueue<>();

    public MessageQueue() {
        Thread worker = new Thread(() -> {
            while (true) {
                try {
                    InternalMessage message = queue.take();
                    ManagerFacade.getEventDispatcher().dispatch(message.getId(), message.getDevice());
                } catch (InterruptedException e) {
                    // Interruption ends the worker for good.
                    return;
                }
            }
        }, "MessageQueue");
        worker.setDaemon(true);
        worker.start();
    }

    public void post(InternalMessage message) {
        queue.add(message);
    }
}
