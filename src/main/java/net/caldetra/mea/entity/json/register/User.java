/*
 * Holds the six registration fields, set once in the constructor and only read afterwards, since
 * there are no setters. Nothing is validated or annotated for Jackson.
 */
package net.caldetra.mea.entity.json.register;

/**
 * Registration form data, posted field by field by RegistrationRequest.
 */
public class User {

    private String title;
    private String lastname;
    private String firstname;
    private String company;
    private String companyPos;
    private String email;

    /**
     * Lastname comes before firstname here. All six parameters are Strings, so a swapped argument
     * still compiles.
     */
    public User(String title, String lastname, String firstname, String company, String companyPos, String email) {
        this.title = title;
        this.lastname = lastname;
        this.firstname = firstname;
        this.company = company;
        this.companyPos = companyPos;
        this.email = email;
    }

    public String getTitle() {
        return title;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyPos() {
        return companyPos;
    }

    public String getEmail() {
        return email;
    }
}
