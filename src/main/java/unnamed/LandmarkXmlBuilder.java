/*
 * Produces a landmark XML string by reading the /MMSMap.xml resource as a template and replacing
 * its $lm:...$ tokens. buildXml loads the template and passes the string through each setter in a
 * fixed order, each one returning the new string. A null value becomes empty text. The country
 * code and media link elements are removed when they have no value, while one category element is
 * added per usable category entry.
 */
package unnamed;

import java.io.InputStream;

/**
 * Builds a landmark XML document by loading the template and replacing
 * placeholder tokens with the supplied data.
 */
public class LandmarkXmlBuilder {

    /**
     * Holds the latest result; loadTemplate resets it to null before reading and buildXml
     * overwrites it after each step.
     */
    String xmlContent = null;

    /**
     * Build the complete XML string with all provided values applied.
     */
    public String buildXml(String name, String description, String lat, String lon,
                           String country, String countryCode, String city, String state,
                           String postalCode, String street, String phone, String url,
                           String[] categories) {
        xmlContent = loadTemplate();
        // null means the resource could not be read, so no substitution is tried.
        if (xmlContent == null) {
            return null;
        }

        // Name and description are filled while the landmark's own $lm:name$ is the only such
        // token; setCategories later adds templates that carry their own $lm:name$ and $lm:id$.
        xmlContent = setNameAndDescription(xmlContent, name, description);
        xmlContent = setCoordinates(xmlContent, lat, lon);
        xmlContent = setAddress(xmlContent, country, countryCode, city, state, postalCode, street, phone);
        xmlContent = setMediaLink(xmlContent, url);
        xmlContent = setCategories(xmlContent, categories);
        xmlContent.trim();
        return xmlContent;
    }

    private String setNameAndDescription(String xml, String name, String description) {
        if (name == null) {
            name = "";
        }
        String result = TextUtils.replaceText(xml, "$lm:name$", name, true);
        if (description == null) {
            description = "";
        }
        return TextUtils.replaceText(result, "$lm:description$", description, true);
    }

    private String setCoordinates(String xml, String lat, String lon) {
        if (lat == null) {
            lat = "";
        }
        if (lon == null) {
            lon = "";
        }
        String result = TextUtils.replaceText(xml, "$lm:latitude$", lat, true);
        result = TextUtils.replaceText(result, "$lm:longitude$", lon, true);
        return result;
    }

    private String setAddress(String xml, String country, String countryCode,
                              String city, String state, String postalCode,
                              String street, String phone) {
        if (country == null) {
            country = "";
        }

        String result = TextUtils.replaceText(xml, "$lm:country$", country, true);
        // A missing or empty country code removes this exact text, both tags and the token, so the
        // output has no empty element; the removal depends on the template containing it exactly.
        String countryCodeTag = "<lm:countryCode>$lm:countryCode$</lm:countryCode>";
        if (countryCode == null || countryCode.equals("")) {
            result = TextUtils.removeText(result, countryCodeTag, true);
        } else {
            result = TextUtils.replaceText(result, "$lm:countryCode$", countryCode, true);
        }

        if (city == null) {
            city = "";
        }
        if (state == null) {
            state = "";
        }
        if (postalCode == null) {
            postalCode = "";
        }
        if (street == null) {
            street = "";
        }
        if (phone == null) {
            phone = "";
        }

        result = TextUtils.replaceText(result, "$lm:city$", city, true);
        result = TextUtils.replaceText(result, "$lm:state$", state, true);
        result = TextUtils.replaceText(result, "$lm:postalCode$", postalCode, true);
        result = TextUtils.replaceText(result, "$lm:street$", street, true);
        result = TextUtils.replaceText(result, "$lm:phoneNumber$", phone, true);
        return result;
    }

    private String setMediaLink(String xml, String url) {
        String startTag = "<lm:mediaLink>";
        String endTag = "</lm:mediaLink>";
        String innerTag = "<lm:url>$lm:url$</lm:url>";

        // Without a url, the opening tag, the inner url element and the closing tag are removed as
        // three separate strings, so any whitespace between them in the template stays.
        if (url == null || url.equals("")) {
            xml = TextUtils.removeText(xml, startTag, true);
            xml = TextUtils.removeText(xml, innerTag, true);
            xml = TextUtils.removeText(xml, endTag, true);
        } else {
            xml = TextUtils.replaceText(xml, "$lm:url$", url, true);
        }
        return xml;
    }

    private String setCategories(String xml, String[] categories) {
        if (categories == null) {
            return xml;
        }

        for (int i = 0; i < categories.length; i++) {
            if (categories[i] == null || categories[i].equals("")) {
                continue;
            }

            int idx = categories[i].indexOf("@");
            // Earlier categories already had their tokens filled, so the tokens left in the string
            // belong to the element just inserted.
            String withCategory = insertCategoryTemplate(xml);
            if (idx == -1) {
                withCategory = TextUtils.replaceText(withCategory, "$lm:id$", "", true);
                xml = TextUtils.replaceText(withCategory, "$lm:name$", categories[i], true);
            } else {
                String id = categories[i].substring(0, idx);
                String name = categories[i].substring(idx + 1, categories[i].length());
                if (id == null || id.equals("") || name == null || name.equals("")) {
                    xml = TextUtils.removeText(withCategory,
                            "<lm:category><lm:id>$lm:id$</lm:id><lm:name>$lm:name$</lm:name></lm:category>",
                            true);
                } else {
                    withCategory = TextUtils.replaceText(withCategory, "$lm:id$", id, true);
                    xml = TextUtils.replaceText(withCategory, "$lm:name$", name, true);
                }
            }
        }
        return xml;
    }

    /**
     * The template goes just before the closing landmark tag; without that tag the string is
     * returned unchanged and the replacements that follow find no category tokens.
     */
    private String insertCategoryTemplate(String xml) {
        int pos = xml.indexOf("</lm:landmark>");
        if (pos != -1) {
            StringBuffer sb = new StringBuffer(xml);
            sb.insert(pos,
                    "<lm:category><lm:id>$lm:id$</lm:id><lm:name>$lm:name$</lm:name></lm:category>");
            return sb.toString();
        }
        return xml;
    }

    /**
     * Reads the resource in 512-byte chunks, decoding each chunk with the platform default
     * encoding, and trims the result. Any exception, including a null stream when the resource is
     * absent, is printed, and the method returns null.
     */
    private String loadTemplate() {
        InputStream is = null;
        xmlContent = null;

        try {
            is = getClass().getResourceAsStream("/MMSMap.xml");
            byte[] buffer = new byte[512];
            StringBuffer sb = new StringBuffer();
            int read = 0;

            while ((read = is.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, read));
            }

            xmlContent = sb.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return xmlContent;
    }
}
