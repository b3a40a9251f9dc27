/*
 * Holds one language option's id, label, language, country and mail charset, set once by the
 * constructor and read through getters; it is Serializable so instances can be stored or sent as
 * bytes.
 */
package jp.co.cyrera.backlog.util.locale;

import java.io.Serializable;

public class Language implements Serializable {

	/**
	 * A fixed value keeps serialized instances readable after recompiling, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -4950145696278808330L;
	private String id;
    private String label;
    private String language; 
    private String country;
    private String mailcharset;

 	public Language(String id, String label, String language, String country, String mailcharset) {
        super();
        this.id = id;
        this.label = label;
        this.language = language;
        this.country = country;
        this.mailcharset = mailcharset;
    }

    public String getId() {
        return id;
    }
    
    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }
    
    public String getCountry() {
        return country;
    }    

    public String getMailcharset() {
        return mailcharset;
    }
    
    
}
