/*
 * Plain holder for login credentials, session, portal domain, cache flags and push token.
 */
package rgmt.intrum.intrum;

public class IntrumSettings {
	
	boolean present = false;
	String login;
	String password;
	String pass_hash;
	String session_id;
	String domain = "portal.example";
	String reset_cache = "0";
	boolean useStaticCache = false;
	String push_token;
}
