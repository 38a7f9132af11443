package server;

/**
 * The account checks the messaging server needs (part of the replacement server, stubs/server): a
 * messaging login's password is the authCode that the volunteer login gave out.
 */
public interface ImAccounts {

    /** A successful messaging login: the IM user id and the session the IM HTTP API checks. */
    final class Login {
        public final long uid;
        public final String sessionKey;

        public Login(long uid, String sessionKey) {
            this.uid = uid;
            this.sessionKey = sessionKey;
        }
    }

    /** Checks the account's messaging password and opens a session; null when they don't match. */
    Login login(String account, String password);
}
