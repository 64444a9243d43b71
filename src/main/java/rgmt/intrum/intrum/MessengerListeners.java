/*
 * Groups string fields by messenger event: messages, delivery, online list, connection changes and
 * notices.
 */
package rgmt.intrum.intrum;

public class MessengerListeners {

    String onMessageReceived;
    String onMessageDelivery;
    String onOnlineList;
    String onDisconnected;
    String onConnected;

    String onTaskMessageReceived;
    String onTaskMsgDelivery;

    String onTaskNotice;
    String onRemindNotice;

}
