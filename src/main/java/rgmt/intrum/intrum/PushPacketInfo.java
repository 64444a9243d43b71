package rgmt.intrum.intrum;

/**
 * What the push batch groups a packet by: its type and parent (subparent for conferences), the
 * server timestamp of the packet, and whether it is a "read" that closes earlier notices.
 */
public class PushPacketInfo {

    String type = "";
    String parent = "";
    String subparent = "";
    long timestamp = 0;
    boolean isDestroy = false;
}
