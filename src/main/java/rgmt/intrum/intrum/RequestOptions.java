package rgmt.intrum.intrum;

/**
 * Options of a server request, as the page passes them (see IntrumBridge.staticParseOptions).
 */
public class RequestOptions {

    // false when "use_cache" is "offline": the cached answer is then used only without a network
    boolean use_if_online = true;
    // "post" or "get"
    String request_type = "post";
    boolean delay_able = false;
}
