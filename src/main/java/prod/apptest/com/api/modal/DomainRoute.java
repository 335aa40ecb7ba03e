package prod.apptest.com.api.modal;

import java.util.List;

/**
 * The lines a server currently lists, as answered by /wps/system/domainRoute.
 */
public class DomainRoute {
    private List<Domain> domainList;

    /**
     * null, not an empty list, when nothing filled domainList; check before iterating.
     */
    public List<Domain> getDomainList() {
        return domainList;
    }
}
