/*
 * Mutable record of one crypto operation's context: policy, client address, user and application,
 * plus the table, field and query type. Callers fill it through setters, and toString renders
 * every field on one line.
 */
package com.alrilio.japi.cipher;

public class CryptoLogEntry {

    protected String policy;
    protected String clientIp;
    protected String user;
    protected String app;
    
    /**
     * table, field and queryType have setters but no getters, so toString is the only way to read
     * them back out of an entry.
     */
    protected String table;
    protected String field;
    protected String queryType;

        public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

        public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    /**
     * Unset fields print as "null" because StringBuffer appends null references that way. For
     * example, an entry with only the policy set to P gives "CryptoLog [policy=P, client_ip=null,
     * user=null, app=null, table=null, field=null, query_type=null]".
     */
    public String toString() {
        return new StringBuffer("CryptoLog [policy=").append(policy)
                                                                      .append(", client_ip=")    .append(clientIp)
                                                                      .append(", user=")         .append(user)
                                                                      .append(", app=")          .append(app)
                                                                      .append(", table=")        .append(table)
                                                                      .append(", field=")        .append(field)
                                                                      .append(", query_type=")   .append(queryType)
                                                                  .append("]")
                                                         .toString();
    }
}
