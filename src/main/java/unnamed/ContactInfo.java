package unnamed;

public class ContactInfo
{
   public String name;
   public String street;
   public String city;
   public String region;
   public String country;
   public String phone;
   public String email;
   public String fax;
   public String mobile;
   public String website;
   public String notes;
   public String label;
   public String tag;
   public String category;
   public String comment;
   public String extra;
   
   public String getName() {
      return name;
   }

   public void setName(String _name) {
      this.name = _name;
   }


   public String getStreet() {
      return street;
   }

   public void setStreet(String _street) {
      this.street = _street;
   }


   public String getCity() {
      return city;
   }

   public void setCity(String _city) {
      this.city = _city;
   }


   public String getRegion() {
      return region;
   }

   public void setRegion(String _region) {
      this.region = _region;
   }


   public String getCountry() {
      return country;
   }

   public void setCountry(String _country) {
      this.country = _country;
   }


   public String getPhone() {
      return phone;
   }

   public void setPhone(String _phone) {
      if(_phone != null)
      {
         this.phone = TextUtils.removeChar(TextUtils.removeText(_phone,"-",true),' ');
      }else
      {
         this.phone = _phone;
      }
   }


   public String getEmail() {
      return email;
   }

   public void setEmail(String _email) {
      this.email = _email;
   }


   public String getFax() {
      return fax;
   }

   public void setFax(String _fax) {
      if(_fax != null)
      {
         this.fax = TextUtils.removeChar(TextUtils.removeText(_fax, "-",true),' ');
      }else
      {
         this.fax = _fax;
      }
   }


   public String getMobile() {
      return mobile;
   }

   public void setMobile(String _mobile) {
      if(_mobile != null)
      {
         this.mobile = TextUtils.removeChar(TextUtils.removeText(_mobile, "-",true),' ');
      }else
      {
         this.mobile = _mobile;
      }  
   }

   public String getWebsite() {
      return website;
   }

   public void setWebsite(String _website) {
      this.website = _website;
   }


   public String getNotes() {
      return notes;
   }

   public void setNotes(String _notes) {
      this.notes = _notes;
   }


   public String getLabel() {
      return label;
   }

   public void setLabel(String _Label) {
      this.label = _Label;
   }


   public String getTag() {
      return tag;
   }

   public void setTag(String _Tag) {
      this.tag = _Tag;
   }


   public String getCategory() {
      return category;
   }

   public void setCategory(String _category) {
      this.category = _category;
   }


   public String getComment() {
      return comment;
   }

   public void setComment(String _comment) {
      this.comment = _comment;
   }


   public String getExtra() {
      return extra;
   }

   public void setExtra(String _extra) {
      this.extra = _extra;
   }

}
