/*
 * Holds one parsed message: command, raw parameter text and key-value pairs.
 */
package rgmt.intrum.intrum;

import java.util.HashMap;

public class MessagePacket {

    public String command = "";
    public HashMap<String, String> params = new HashMap<>();
    public String s_params = "";

    public MessagePacket() {

    }
}
