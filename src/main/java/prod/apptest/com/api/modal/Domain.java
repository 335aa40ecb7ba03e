package prod.apptest.com.api.modal;

/**
 * One line (server domain) of the domain route.
 */
public class Domain {
    /**
     * Stays null until set; nothing here checks the value.
     */
    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
