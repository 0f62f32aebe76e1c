/*
 * Serializable record of a check's result with success, finished, token and detail, filled through
 * setters. Defaults are false, false and empty strings, so a new Outcome reads as unfinished and
 * unsuccessful. The Boolean setters accept null, and the getters then return null as stored.
 */
package liveness;

import java.io.Serializable;

public class Outcome implements Serializable {
    private Boolean success = false;
    private Boolean finished = false;
    private String token = "";
    private String detail = "";

    public String getDetail() {
        return detail;
    }

    public Boolean getFinished() {
        return finished;
    }

    public String getToken() {
        return token;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
