/*
 * Turns one buffered search response into a series of SearchResult objects, one per parseResult
 * call, and chooses the culture code placed into request URLs. seekTargetTag must run first: it
 * copies the whole input into memory so the response can be read twice, then moves the parser to
 * the target tag. On the first page, a first pass returns up to two results from an Ads source,
 * one from InlineAnswers and one from Spelling, each tagged with its kind; the stream is then
 * rewound and scanned for the Web source and its Total, and web results are returned until the
 * page's ten slots are filled. readResult serves both passes and leaves the parser on the next
 * Result or SourceResponse start tag, recorded in the shared eventType field so the next call
 * picks up there. getCulture matches the device locale's language and the stored location against
 * the tables, falling back to en-us.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AppSettings;
import unnamed.TextUtils;

/**
 * Parses MSN search responses. Ads, inline answers and spelling results
 * are read first, then the response is parsed again for the web results.
 */
public class Msn_post extends ResultParser
{
    /**
     * Two-letter language codes whose index selects a column of cultureTable; getCulture stops at
     * the first match, so a code listed more than once, such as "en" or "zh", always selects its
     * first position, column 5 or 13.
     */
    private static final String [] languages = 
    {
        "fr", "de", "es", "it", "pt", "en",
        "sv", "da", "nb", "fi", "nl", "tr",
        "en", "zh", "zh", "zh", "ja", "en",
        "en", "en", "en", "es", "pt", "fr",
        "en", "en", "us",
    };

    /**
     * Country-code text whose index selects a row of cultureTable. getCulture tests with indexOf,
     * so an entry holding several comma-separated codes, such as "461,460", matches a location
     * equal to any of them, and the first entry containing the location wins.
     */
    private static final String [] mobileCountryCodes =
    {
        "603", "722", "505", "232", "426", "206", "724", "302", "730",
        "461,460", "238", "602", "244", "208", "262", "454", "404", "510",
        "418", "272", "222", "441,440", "416", "419", "415", "502", "334",
        "604", "204", "530", "242", "422", "515", "330", "427", "420", "525",
        "655", "214", "240", "228", "466", "520", "605", "286", "424,430,431",
        "235,234", "310,311,312,313,314,315,316", "734", "421"
    };

    // rows follow mobileCountryCodes, columns follow languages
    private static final String [][] cultureTable =
    {
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-ar", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-ar", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-au", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-au", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-au", "en-au", "en-au", "en-au", "es-es", "pt-br", "fr-fr",
            "en-au", "en-us",
        },
        {
            "fr-fr", "de-at", "es-es", "it-it", "pt-br", "en-at", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-at", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-at", "en-at", "en-at", "en-at", "es-es", "pt-br", "fr-fr",
            "en-at", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-be", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-be", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-be",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-ca", "de-de", "es-es", "it-it", "pt-br", "en-ca", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-ca", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-ca", "en-ca", "en-ca", "en-ca", "es-es", "pt-br", "fr-ca",
            "en-ca", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-in", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-in", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-in", "en-in", "en-in", "en-in", "es-es", "pt-br", "fr-fr",
            "en-in", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-id", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-id", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-id", "en-id", "en-id", "en-id", "es-es", "pt-br", "fr-fr",
            "en-id", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-ie", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-ie", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-ie", "en-ie", "en-ie", "en-ie", "es-es", "pt-br", "fr-fr",
            "en-ie", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-my", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-my", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-my", "en-my", "en-my", "en-my", "es-es", "pt-br", "fr-fr",
            "en-my", "en-us",
        },
        {
            "fr-fr", "de-de", "es-mx", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-mx", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-nz", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-nz", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-nz", "en-nz", "en-nz", "en-nz", "es-es", "pt-br", "fr-fr",
            "en-nz", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-ph", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-ph", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-ph", "en-ph", "en-ph", "en-ph", "es-es", "pt-br", "fr-fr",
            "en-ph", "en-us",
        },
        {
            "fr-fr", "de-de", "es-xl", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-xl", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-sg", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-sg", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-sg", "en-sg", "en-sg", "en-sg", "es-es", "pt-br", "fr-fr",
            "en-sg", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-za", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-za", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-za", "en-za", "en-za", "en-za", "es-es", "pt-br", "fr-fr",
            "en-za", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-ch", "de-ch", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-ch",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-us", "it-it", "pt-br", "en-us", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-us", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-us", "en-us", "en-us", "en-us", "es-us", "pt-br", "fr-fr",
            "en-us", "en-us",
        },
        {
            "fr-fr", "de-de", "es-xl", "it-it", "pt-br", "en-gb", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-gb", "en-gb", "en-gb", "en-gb", "es-xl", "pt-br", "fr-fr",
            "en-gb", "en-us",
        },
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa", "sv-se", "da-dk",
            "nb-no", "fi-fi", "nl-nl", "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn",
            "ja-jp", "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br", "fr-fr",
            "en-xa", "en-us",
        },
    };
    /**
     * Field names read by parseOptions from the raw option table.
     */
    protected final String titleKey = "Title";
    protected final String urlKey = "Url";
    protected final String descriptionKey = "Description";
    /**
     * Result slots per page. Ads and inline answers counted in addedCount take slots from the web
     * results, so after 2 ads and 1 inline answer only 7 web results are returned.
     */
    private final int maxResults = 10;
    /**
     * Start tag that ends a result in readResult, so the parser stops on the next result rather
     * than reading into it.
     */
    protected final String resultKey = "Result";
    private int adCount = 0;
    private int spellingCount = 0;
    private int inlineCount = 0;
    /**
     * At most two ads per page; once adCount reaches this the first pass takes no further Ads
     * source, including when an invalid ad forces it there.
     */
    private final int adLimit = 2;
    /**
     * Cap for inline answers and spelling results, and also the page threshold: pages after the
     * first skip all three of those sections.
     */
    private final int singleLimit = 1;
    /**
     * Whole response held in memory; no mark is ever set on it, so its reset() returns to the
     * first byte, which lets both passes read the same bytes.
     */
    private ByteArrayInputStream responseStream = null;
    /**
     * Results container given to seekTargetTag; receives the total, the per-page count, the
     * new-result count and the unranked count.
     */
    private SearchResults sink;
    /**
     * Section flags set by the Source text in the first pass and all cleared again at each
     * SourceResponse start tag.
     */
    private boolean inAdsSource = false;
    private boolean webSourceSeen = false;
    /**
     * Set once the web pass has rewound the stream and restarted the parser, so later calls
     * continue from the parser's current position instead of starting over.
     */
    private boolean streamRewound = false;
    private boolean inInlineSection = false;
    private boolean inSpellingSection = false;
    private int webResultCount = 0;
    /**
     * Last Total read in the current pass; ads, inline answers and spelling results are kept only
     * while it is above zero.
     */
    private int totalResults = 0;
    /**
     * Value returned by getTotal; -1 until a Total element is read, and left untouched by reset
     * and seekTargetTag.
     */
    private int reportedTotal = -1;
    /**
     * Last event the parser reached, shared by parseResult and readResult. readResult leaves it on
     * the start tag where it stopped, so the next parseResult call handles that tag before
     * advancing.
     */
    private int eventType = XmlPullParser.START_DOCUMENT;
    private final String sourceResponseKey = "SourceResponse";
    /**
     * Ads and inline answers returned for this page; spelling results are not counted here.
     */
    private int addedCount = 0;
    
    public Msn_post()
    {
        // The parsing state set below is set again by seekTargetTag before each response is read.
        super("Responses");
        parserName = "Msn_post";
        inAdsSource = false;
        webSourceSeen = false;
        inInlineSection = false;
        streamRewound = false;
    }

    /**
     * rewinds the response stream and clears the parsing state
     */
    private void reset()
    {
        // Rewinds to the first byte; the parser input is not reset here, which the web pass does
        // itself because streamRewound is cleared below.
        responseStream.reset();
        inAdsSource = false;
        webSourceSeen = false;
        inInlineSection = false;
        // Cleared so the next web pass rewinds the stream again and restarts the parser on it.
        // addedCount and reportedTotal are not touched, so the total for the finished response
        // stays available.
        streamRewound = false;
        adCount = 0;
        inlineCount = 0;
        spellingCount = 0;
        webResultCount = 0;
        totalResults = 0;
    }

    /**
     * Returns the result unchanged
     */
    private SearchResult wrapResult(SearchResult result)
    {
        return result;
    }

    /**
     * Returns the next result. A first pass selects ads, inline answers and
     * spelling results; the stream is then parsed again for the web results
     * and the Total.
     */
    public SearchResult parseResult()
            throws IOException, XmlPullParserException
    {
        SearchResult result = null;
        
        // we're at the end so issue a quiet reset
        if (eventType == XmlPullParser.END_DOCUMENT && webSourceSeen)
        {
            // Reached on the call after the last web result: webSourceSeen shows the web pass ran,
            // and END_DOCUMENT is either the real end of the document or the value set when a
            // SourceResponse start tag followed the last web result. reset() rewinds the buffered
            // response before null is returned.
            reset();
            return null;
        }
        
        // skip ads and answers for later pages
        if (pageNumber > singleLimit)
        {
            // pageNumber comes from the superclass. On pages after the first, all three counters
            // are set to their limits, so the first pass is skipped and only web results are
            // returned.
            adCount = adLimit;
            inlineCount = singleLimit;
            spellingCount = singleLimit;
        }
        
        // parse ads and inline answers
        if (adCount < adLimit || spellingCount < singleLimit ||  inlineCount < singleLimit)
        {
            // The loop leaves only by returning a result or at END_DOCUMENT; a section that
            // reaches its limit simply stops matching while scanning goes on to later sources.
            while (true)
            {
                // eventType may already hold a Result or SourceResponse start tag left by
                // readResult on the previous call, so it is tested before the parser advances at
                // the bottom of the loop.
                if (eventType == XmlPullParser.START_TAG)
                {
                    String tagName = parser.getName();
                    if (tagName.equals("Source"))
                    {
                        // nextText moves the parser to the Source end tag; Source text naming a
                        // section that is already at its limit sets no flag.
                        String sourceContent = parser.nextText();
                        if (sourceContent.equals("Ads") && adCount < adLimit)
                        {
                            inAdsSource = true;
                        }
                        else if (sourceContent.equals("Spelling") && spellingCount < singleLimit)
                        {
                            inSpellingSection = true;
                        }
                        else if (sourceContent.equals("InlineAnswers") && inlineCount < singleLimit)
                        {
                            inInlineSection = true;
                        }
                    }
                    else if (tagName.equals("Result")) 
                    {
                        // first check if we're in an ads section and parse
                        if (inAdsSource && adCount < adLimit)
                        {
                            // catch any invalid ads
                            if((result = readResult()) == null || totalResults <= 0)
                            {
                                // An empty result or no positive Total ends the ads section for
                                // this page: adCount is forced to the limit so no later Ads source
                                // is taken either.
                                inAdsSource = false;
                                adCount = adLimit;
                            }
                            else
                            {
                                // can have a max of one inline and two ads 
                                adCount = adCount + 1;
                                // Each ad takes one of the page's slots through addedCount.
                                // Returning here leaves eventType on the start tag after this ad,
                                // which the next call handles first.
                                addedCount ++;
                                // Marks the result's kind in its fields; inline answers and
                                // spelling results get their own values below.
                                result.fields.put("nsp:itemExt@type", "Advertisement");
                                result.setEnabled(true);
                                return wrapResult(result);
                            }
                        }
                        else if (inInlineSection && inlineCount < singleLimit)
                        {
                            if((result = readResult()) == null || totalResults <= 0)
                            {
                                // Same rule as for ads: an empty result or no positive Total
                                // closes the inline section for this page.
                                inInlineSection = false;
                                inlineCount = singleLimit;
                            }
                            else
                            {
                                // Inline answers also take a web slot through addedCount;
                                // setEnabled is not called for them, unlike ads and spelling
                                // results.
                                inlineCount = inlineCount + 1;
                                addedCount ++;
                                result.fields.put("nsp:itemExt@type", "inline");
                                return wrapResult(result); 
                            }
                            
                        }
                        else if (inSpellingSection && spellingCount < singleLimit)
                        {
                            if((result = readResult()) == null || totalResults <= 0)
                            {
                                // Same closing rule as for ads and inline answers.
                                inSpellingSection = false;
                                spellingCount = singleLimit;
                            }
                            else
                            {
                                // Spelling results are disabled and counted in the sink's unranked
                                // count instead of addedCount, so they do not reduce the number of
                                // web results on the page.
                                spellingCount = spellingCount + 1;
                                result.fields.put("nsp:itemExt@type", "spelling");
                                result.setEnabled(false);
                                sink.setUnrankedCount(sink.getUnrankedCount() + 1);
                                
                                return wrapResult(result);
                            }
                        }
                    }
                    else if (tagName.equals("Total"))
                    {
                        // Integer.parseInt throws NumberFormatException on text that is not a
                        // whole number. The value read here is what later Result elements in this
                        // pass are checked against.
                        totalResults = Integer.parseInt(parser.nextText());
                        reportedTotal = totalResults;
                    }
                    else if(tagName.equals(sourceResponseKey))
                    {
                        // A SourceResponse start tag closes whatever section was open, so a Source
                        // flag applies only to the Result elements before the next SourceResponse.
                        inInlineSection = false;
                        inAdsSource = false;
                        inSpellingSection = false;
                    }
                }
                else if (eventType == XmlPullParser.END_DOCUMENT)
                {
                    // End of the first pass: reset() rewinds the stream and zeroes the counters,
                    // which are then forced to their limits so the web pass below runs in this
                    // same call.
                    reset();
                    adCount = adLimit;
                    spellingCount = singleLimit;
                    inlineCount = singleLimit;
                    break;
                }
                eventType = parser.next();
            }
        }
        // parse the web source 
        if(inlineCount == singleLimit && adCount == adLimit && spellingCount == singleLimit)
        {
            // The web pass restarts the parser on the whole buffered response once per response. A
            // null encoding lets the parser detect it, as in seekTargetTag; later calls skip this
            // and continue from the parser's current position.
            if(!streamRewound)
            {
                responseStream.reset();
                parser.setInput(responseStream, null);
                streamRewound = true;
            }
        
            // Scans until END_DOCUMENT or the first Result start tag, recording whether a Source
            // named Web was seen and passing each Total met to the sink. The scan runs again on
            // later calls only while webSourceSeen is still false.
            if(!webSourceSeen)
            {
                // Steps past the event the parser was left on before the loop inspects events.
                eventType = parser.next();
                // read Source and Total as quickly as possible
                for (boolean fin = false; !fin;)
                {
                    String tagName = "";
                    switch (eventType)
                    {
                        case XmlPullParser.END_DOCUMENT:
                            fin = true;
                            break;
                            
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();
                            if(tagName.equals("Source"))
                            {
                                String sourceName = parser.nextText();
                                // Only Source text exactly equal to "Web" enables reading web
                                // results.
                                if(sourceName.equals("Web"))
                                {
                                    webSourceSeen = true;
                                }
                            }
                            else if (tagName.equals("Total"))
                            {
                                // Stored both for this pass and for getTotal; parseInt fails on
                                // non-numeric text as in the first pass.
                                totalResults = Integer.parseInt(parser.nextText());
                                sink.setTotal(totalResults);
                                reportedTotal = totalResults;
                                // The per-page count is the slots left after ads and inline
                                // answers: with 2 ads and 1 inline answer, 10 - 3 = 7.
                                sink.setResultsPerPage(maxResults - addedCount);
                                if(addedCount > 0)
                                {
                                    // Called only when the first pass returned ads or inline
                                    // answers.
                                    sink.setNewResults(addedCount);
                                }
                            }
                            else if(tagName.equals("Result"))
                            {
                                // Stops on the Result start tag without advancing, so readResult,
                                // which advances first, begins inside that result.
                                fin = true;
                            }
                            break;
                            
                        default :
                            break;
                    }
                    
                    // On END_DOCUMENT or a Result start tag the parser is not advanced, so
                    // eventType keeps that event for the code below.
                    if (!fin)
                    {
                        eventType = parser.next();
                    }
                }
            }
            
            if(webSourceSeen)
            {
                // readResult collects the result's fields and leaves the parser on the next Result
                // or SourceResponse start tag, or at END_DOCUMENT.
                result = readResult();
                // ensure we're keeping track of how many we've read
                if(result != null)
                {
                    webResultCount++;
                }
                
                // The limit is checked after counting, so with 7 free slots the 8th result is
                // read, counted and dropped, and null is returned; webResultCount is zeroed for
                // the next page.
                if(webResultCount > maxResults - addedCount)
                {
                    webResultCount = 0;
                    return null;
                }
                
                // the only thing left we need to do is check for </SourceResponse> 
                String tagName = parser.getName();
                // getName returns null at END_DOCUMENT, hence the null test. Stopping on a
                // SourceResponse start tag means the current SourceResponse has no more results,
                // so eventType is set to END_DOCUMENT and the next call ends the response through
                // the check at the top.
                if( tagName != null && tagName.equals(sourceResponseKey))
                {
                    eventType = XmlPullParser.END_DOCUMENT;
                }
            }
        }
        // Null when the web pass has not seen a Web source yet or readResult found no fields.
        return wrapResult(result);
    }
    
    /**
     * reads a single element from the stream
     * @return a result
     */
    public SearchResult readResult()
            throws IOException, XmlPullParserException
    {
        SearchResult result = null;
        
        // Every caller has the parser on a Result start tag, so advancing first steps into that
        // result's content.
        eventType = parser.next();
        
        if (eventType == XmlPullParser.END_DOCUMENT)
        {
            return null;
        }
        
        boolean fin = false;
        String key = "";
        while (!fin && eventType != XmlPullParser.END_DOCUMENT)
        {
            switch (eventType)
            {
                case XmlPullParser.END_DOCUMENT:
                    fin = true;
                    break;
                    
                case XmlPullParser.START_TAG:
                    // A Result or SourceResponse start tag marks the end of this result; the
                    // parser is left on it, without advancing, for the next call to handle.
                    key = parser.getName();
                    // End the current loop
                    if (key.equals(resultKey))
                    {
                        fin = true;
                    }
                    else if(key.equals(sourceResponseKey))
                    {
                        fin = true;
                    }
                    else
                    {
                        if (result == null)
                        {
                            // Created only when a field element is met, so a Result with no child
                            // elements before the next boundary yields null, which parseResult
                            // treats as the end of a section.
                            result = new SearchResult();
                        }
                        
                        // countOccurrence and clearOccurrences come from the superclass. When the
                        // count for a name is above one the key gets it in brackets, so a count of
                        // 2 for Url stores the field under Url[2].
                        int count = countOccurrence(key);
                        if (count > 1)
                        {
                            key = key + "[" + count + "]";
                        }
                        
                        // Only keys that isAllowed accepts are read with nextText, which consumes
                        // the element up to its end tag and throws XmlPullParserException if the
                        // element has child elements. Other elements are not consumed, so their
                        // child elements are visited next under their own names.
                        if (isAllowed(key))
                        {
                            result.fields.put(key, parser.nextText());
                        }
                    }
                    break;
                    
                default:
                    break; 
            }
            
            if (!fin)
            {
                eventType = parser.next();
            }
        }
        clearOccurrences();
        return result;
    }

    /**
     * initialize search results and seeks target
     */
    public boolean seekTargetTag(SearchResults results, InputStream in)
        throws IOException, XmlPullParserException
    {
        // Clears the per-response counters and flags; totalResults and reportedTotal keep their
        // values from any earlier response.
        adCount = 0;
        spellingCount = 0;
        inlineCount = 0;
        addedCount = 0;
        webResultCount = 0;
        inAdsSource = false;
        inInlineSection = false;
        inSpellingSection = false;
        webSourceSeen = false;
        streamRewound = false;
        boolean found = false;
        // The input is copied in 100-byte chunks until read reports the end, so the whole response
        // sits in memory and can be rewound for the web pass.
        byte[] bytes = new byte[100];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read = 0;
        
        while ((read = in.read(bytes)) > 0)
        {
            buffer.write(bytes, 0, read);
        }
        responseStream = new ByteArrayInputStream(buffer.toByteArray());
        // A null encoding lets the parser detect the encoding from the document itself.
        parser.setInput(responseStream, null);
        sink = results;
        eventType = parser.next();
        // Advances to the first start tag named targetTag, from the superclass, and leaves the
        // parser and eventType there for parseResult. If no such tag exists, eventType ends at
        // END_DOCUMENT and false is returned.
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if (eventType == XmlPullParser.START_TAG &&
                    parser.getName().equals(targetTag))
            {
                found = true;
                break;
            }
            eventType = parser.next();
        }
        // Starts at the full 10; the web pass lowers it once the Total is read if ads or inline
        // answers were returned.
        results.setResultsPerPage(maxResults);
        return found;
    }

    /**
     * copies title, url and description into the result
     */
    public void parseOptions(Hashtable rawOptions, Hashtable options)
    {
        // Maps the Title, Url and Description fields to the option names title, url and abstract.
        // A missing field leaves options unchanged, and a value that is not a String throws
        // ClassCastException at the cast.
        String value = (String)rawOptions.get(titleKey);
        if (value != null)
        {
            options.put("title", value);
        }
        value = (String)rawOptions.get(urlKey);
        if (value != null)
        {
            options.put("url", value);
        }
        value = (String)rawOptions.get(descriptionKey);
        if (value != null)
        {
            options.put("abstract", value);
        }
    }


    /**
     * same as parseOptions
     */
    public void parseFilters(Hashtable rawOptions, Hashtable filters)
    {
        // Filters use the same three-field mapping, written into the filter table instead.
        parseOptions(rawOptions, filters);
    }
    
    /**
     * Returns the most appropriate culture to pass to the web endpoint
     */
    public String getCulture()
    {
        // microedition.locale is the Java ME locale property, for example "en-US"; only its first
        // two characters are compared, so a null or one-character value gives an empty language
        // that matches no entry.
        String localeReported = System.getProperty("microedition.locale");
        String language = (localeReported == null || localeReported.length() < 2) ? "" : localeReported.substring(0, 2);
        int languageIndex = -1;
        int regionIdx = -1;
        
        // get language first
        for(int i = 0; i < languages.length; i++)
        {
            if(languages[i].equals(language))
            {
                languageIndex = i;
                break;
            }
        }
        
        // An unknown language falls back to en-us without looking at the location.
        if(languageIndex == -1)
        {
            return "en-us";
        }
        
        // now region
        String location = AppSettings.getLocation();
        // The location is matched against mobileCountryCodes; without one the result is en-us.
        if(location == null)
        {
            return "en-us";
        }
        
        for(int r = 0; r < mobileCountryCodes.length; r++)
        {
            // indexOf finds the location inside an entry, so "460" selects the "461,460" entry at
            // index 9 and therefore row 9 of cultureTable.
            if(mobileCountryCodes[r].indexOf(location) != -1)
            {
                regionIdx = r;
                break;
            }
        }
        
        if(regionIdx == -1)
        {
            return "en-us";
        }
        
        // Example: locale "de-AT" gives "de", column 1; location "232" gives row 3;
        // cultureTable[3][1] is "de-at". With "en" and "302", column 5 and row 7 give "en-ca".
        return cultureTable[regionIdx][languageIndex];
    }

    /**
     * Builds the request Url, filling in the culture
     */
    public String buildRequestUrl(String address)
    {
        String url = super.buildRequestUrl(address);
        // The culture is computed only when the URL built by the superclass contains the
        // {cultureinfo} placeholder.
        if(url.indexOf("{cultureinfo}") != -1)
        {
            url = TextUtils.replaceText(url, "{cultureinfo}", getCulture(), true);    
        }
        
        return url;
    }
    
    /**
     * Returns the results total
     */
    public int getTotal()
    {
        // -1 until any response supplies a Total; each later Total overwrites it, and nothing in
        // this class sets it back.
        return reportedTotal;
    }
}
