/*
 * Holds one contact's name, job, phone, email, web and postal address values as plain strings,
 * each with a getter and a setter. Every field is public, so callers can also read or write them
 * directly. Only the fax, mobile and home phone setters change what they store. Each of those
 * passes a non-null value through TextUtils.removeText with "-" and then TextUtils.removeChar with
 * a space before storing it, and keeps null as is. All other setters store their argument
 * unchanged.
 */
package unnamed;

public class ContactInfo
{
   /**
    * Public fields can be assigned directly; a direct write to fax, mobile or homePhone skips the
    * TextUtils processing that their setters apply.
    */
   public String givenName;
   public String familyName;
   public String namePrefix;
   public String jobTitle;
   public String organization;
   public String fax;
   public String email;
   public String mobile;
   public String homePhone;
   public String website;
   public String country;
   public String city;
   public String poBox;
   public String postalCode;
   public String street;
   public String region;
   
   public String getGivenName() {
      return givenName;
   }

   public void setGivenName(String _givenName) {
      this.givenName = _givenName;
   }


   public String getFamilyName() {
      return familyName;
   }

   public void setFamilyName(String _familyName) {
      this.familyName = _familyName;
   }


   public String getNamePrefix() {
      return namePrefix;
   }

   public void setNamePrefix(String _namePrefix) {
      this.namePrefix = _namePrefix;
   }


   public String getJobTitle() {
      return jobTitle;
   }

   public void setJobTitle(String _jobTitle) {
      this.jobTitle = _jobTitle;
   }


   public String getOrganization() {
      return organization;
   }

   public void setOrganization(String _organization) {
      this.organization = _organization;
   }


   public String getFax() {
      return fax;
   }

   public void setFax(String _fax) {
      // Null is stored without calling TextUtils, so a null fax stays null rather than being
      // passed to removeText.
      if(_fax != null)
      {
         this.fax = TextUtils.removeChar(TextUtils.removeText(_fax,"-",true),' ');
      }else
      {
         this.fax = _fax;
      }
   }


   public String getEmail() {
      return email;
   }

   public void setEmail(String _email) {
      this.email = _email;
   }


   public String getMobile() {
      return mobile;
   }

   public void setMobile(String _mobile) {
      // Same processing as setFax: removeText with "-" and true, then removeChar with a space,
      // only for a non-null value.
      if(_mobile != null)
      {
         this.mobile = TextUtils.removeChar(TextUtils.removeText(_mobile, "-",true),' ');
      }else
      {
         this.mobile = _mobile;
      }
   }


   public String getHomePhone() {
      return homePhone;
   }

   public void setHomePhone(String _homePhone) {
      // Same null-skipping processing as setFax and setMobile, applied to the home phone.
      if(_homePhone != null)
      {
         this.homePhone = TextUtils.removeChar(TextUtils.removeText(_homePhone, "-",true),' ');
      }else
      {
         this.homePhone = _homePhone;
      }  
   }

   public String getWebsite() {
      return website;
   }

   public void setWebsite(String _website) {
      this.website = _website;
   }


   public String getCountry() {
      return country;
   }

   public void setCountry(String _country) {
      this.country = _country;
   }


   public String getCity() {
      return city;
   }

   public void setCity(String _city) {
      this.city = _city;
   }


   public String getPoBox() {
      return poBox;
   }

   public void setPoBox(String _poBox) {
      this.poBox = _poBox;
   }


   public String getPostalCode() {
      return postalCode;
   }

   public void setPostalCode(String _postalCode) {
      this.postalCode = _postalCode;
   }


   public String getStreet() {
      return street;
   }

   public void setStreet(String _street) {
      this.street = _street;
   }


   public String getRegion() {
      return region;
   }

   public void setRegion(String _region) {
      this.region = _region;
   }

}
