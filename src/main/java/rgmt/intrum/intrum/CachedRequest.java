/*
 * Holds one cached server reply with its hit count and time; the no-argument form marks a miss
 * with an empty reply, the other a hit.
 */
package rgmt.intrum.intrum;

import java.util.Date;

public class CachedRequest {

    boolean founded;
    String response;
    int hits;
    Date date_time;

    CachedRequest(){
        founded = false;
        response = "";
        hits = 0;
        date_time = new Date();
    }

    CachedRequest(String response, int hits, Date date_time){
        founded = true;
        this.response = response;
        this.hits = hits;
        this.date_time = date_time;
    }
}
