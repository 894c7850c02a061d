package k2m.koli.model;

/**
 * A company of the location's company list (GetCompanyList, LoginData CompanyList).
 */
public class ModelCompany {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
