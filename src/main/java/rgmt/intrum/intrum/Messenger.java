/*
 * Parses a text packet framed as start#command?key:value,...#end into a MessagePacket; null input
 * gives an empty packet with command "".
 */
package rgmt.intrum.intrum;

import android.util.Log;

public class Messenger {

    public static MessagePacket parseRawPacket(String rawPacket) {

        MessagePacket result = new MessagePacket();

        if (rawPacket != null) {

            Log.d("NETWORK", "INPUT DATA: " + rawPacket);

            // Adding 6 skips "start#", e.g. "start#ping?id:7#end" gives "ping?id:7", command
            // "ping", params {id=7}.
            Integer iIdx = rawPacket.indexOf("start#") + 6;
            Integer eIdx = rawPacket.indexOf("#end");

            String pkt = rawPacket.substring(iIdx, eIdx);

            Integer uIdx = pkt.indexOf("?");
            result.command = pkt.substring(0, uIdx);

            // Parameters are read only when something follows "?", so "ping?" leaves s_params and
            // params empty.
            if (uIdx < pkt.length() - 1) {

                result.s_params = pkt.substring(uIdx + 1);

                String[] sParams = result.s_params.split(",");

                if (sParams.length > 0) {
                    for (String sKV: sParams) {
                        String[] p = sKV.split(":");

                        // "key:" or a bare "key" gets an empty value
                        result.params.put(p[0], p.length > 1 ? p[1] : "");
                    }
                }
            }
        }

        return result;
    }
}
