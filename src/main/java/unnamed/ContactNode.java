/*
 * Carries one contact's name, phone, email, web and postal fields as plain strings, plus a
 * ContactInfo object, which is what actually gets saved. On event type 3, dispatchEvent first
 * sends a "result" analytics record about this node and the current plugin. It then asks the
 * SearchController to save the ContactInfo. copyFrom duplicates another node field by field, so a
 * copy behaves the same when dispatched.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Hashtable;

public class ContactNode extends ActionHandler {

    public String givenName;
    public String jobTitle;
    public String familyName;
    public String namePrefix;
    public String mobile;
    public String homePhone;
    public String fax;
    public String organization;
    public String email;
    public String website;
    
    public String country;
    public String city;
    public String poBox;
    public String postalCode;
    public String region;
    public String street;
  
    
    /**
     * Starts non-null, so saveContact can succeed without setContactInfo ever being called. It
     * becomes null only through setContactInfo(null) or through copyFrom from a node whose
     * ContactInfo is null.
     */
    private ContactInfo contactInfo = new ContactInfo();
    
    
    
    public ContactNode(){
        super(111);
    }
    
    public String getGivenName(){
        return givenName;
    }
    
    public void setGivenName(String givenName){
        this.givenName = givenName;
    }
    
    
     

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPoBox() {
        return poBox;
    }

    public void setPoBox(String poBox) {
        this.poBox = poBox;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
    /**
     * Returns whether the event was consumed: false for any type other than 3, otherwise whatever
     * saveContact reports. The analytics request is sent before the save is attempted, so it goes
     * out even when the save returns false.
     */
    public boolean dispatchEvent(SearchController context,int eventType){
	//Only event type 3 is handled
	if(eventType!=3)return false;
                
        // In the analytics payload, country is DeviceInfo's MCC, or "-1" when it is unavailable or
        // not a listed country. actionuid comes from getParamOr with key "4" and default "".
        // phoneid is the MD5-based hex string from getImeiHash, not the raw identifier.
        Hashtable data = new Hashtable();
        data.put("cmd","result");
        data.put("country",DeviceInfo.getCountryCode());
        data.put( "actionuid" , getParamOr("4","") );
        data.put("ordnum",this.getOrdinal());
        data.put("pluginuid",context.getCurrentPlugin().uid);
        data.put("phoneid",DeviceInfo.getImeiHash());
        data.put("APPVERSION", SearchMIDlet.getAppVersion());
        
        new AnalyticsThread().sendRequest(data,false);
            
            
       return saveContact(this,context);
       
    }
    
   public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }
    
    /**
     * Saves only when the node is visible: visibility mode 0 returns false at once. Otherwise the
     * result depends only on whether a ContactInfo is present.
     */
    private boolean saveContact(UiComponent node,SearchController context){
        if(getVisibilityMode()==0)return false;
                    
        if(getContactInfo()!=null){
            // The controller is given only the ContactInfo object; none of this node's sixteen
            // string fields are passed to it.
            context.saveContact(getContactInfo());
            return true;
        }else{
            
            return false;
        }
    }
    
     
    /**
     * Copies base state through ActionHandler.copyFrom, then all sixteen string fields.
     * ContactInfo is copied by reference, so afterwards both nodes share one instance and a change
     * through either is visible through the other. A new field must be added here too, or copies
     * will keep their own old value.
     */
    public void copyFrom(ContactNode that){
        super.copyFrom(that);
        
        this.setCountry(that.getCountry());
        this.setCity(that.getCity());
        this.setPoBox(that.getPoBox());
        this.setPostalCode(that.getPostalCode());
        this.setRegion(that.getRegion());
        this.setStreet(that.getStreet());
        this.setOrganization(that.getOrganization());
        this.setEmail(that.getEmail());
        this.setHomePhone(that.getHomePhone());
        this.setGivenName(that.getGivenName());
        this.setWebsite(that.getWebsite());
        this.setFamilyName(that.getFamilyName());
        this.setFax(that.getFax());
        
        setContactInfo(that.getContactInfo());
        
        setNamePrefix(that.getNamePrefix());
        
        
        setMobile(that.getMobile());
        setJobTitle(that.getJobTitle());
        
    }
    
   
}
