/*
 * Turns a server list XML document rooted at <gardemex> into a list of Location objects. parse
 * positions the parser on the root and hands it to readXML, which passes each <locations> block to
 * readLocations, which passes each <location> to readLocation, which reads <name> and <type>
 * through readTitle, readType and readText. Each read method requires the parser on its start tag,
 * loops until its matching end tag, and leaves the parser there, which is what lets the caller's
 * loop continue. Unrecognised elements are passed over whole by skip, and a location that yields
 * no ip attribute is dropped.
 */
package com.gardemex.android;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * This class parses the server locations XML.
 */
public class LocationsParser {

    /**
     * With a null namespace, require checks only the event type and element name, not the
     * namespace.
     */
    private static final String ns = null;
    private static final String TYPE_FREE_CONTENT = "free";
    private static final String TYPE_FREEMIUM_CONTENT = "freemium";

    /**
     * Pass in Reader
     * @param in
     * @return List<Location>

     * @throws XmlPullParserException
     * @throws IOException
     */
    public List<Location> parse(Reader in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw qualified name, so prefixed
            // tags would not match the plain names compared below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in);
            // nextTag moves past the prolog to the root start tag, which readXML requires.
            parser.nextTag();

            return readXML(parser);
        } finally {
            // The reader is closed whether parsing succeeds or throws, so callers must not reuse
            // it.
            in.close();
        }
    }

    /**
     * Read the root element
     * @param parser
     * @return
     * @throws XmlPullParserException
     * @throws IOException
     */
    private List<Location> readXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Location> locations = new ArrayList<Location>();

        // Throws XmlPullParserException unless the root element is <gardemex>. Elements of any other
        // name under the root are skipped whole.
        parser.require(XmlPullParser.START_TAG, ns, "gardemex");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Several <locations> blocks under the root are concatenated in document order.
            if (name.equals("locations")) {
                locations.addAll(readLocations(parser));
            } else {
                skip(parser);
            }
        }

        return locations;
    }

    private List<Location> readLocations(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "locations");
        List<Location> locations = new ArrayList<Location>();
        Location loc;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("location")) {
                loc = readLocation(parser);
                // readLocation returns null when no ip was found, and such entries are left out.
                if (loc != null) locations.add(loc);
            } else {
                skip(parser);
            }
        }

        return locations;
    }

    private Location readLocation(XmlPullParser parser) throws XmlPullParserException, IOException {

        parser.require(XmlPullParser.START_TAG, ns, "location");
        String title = null;
        // The type stays Paid_Location when the entry has no <type> element.
        Location.Location_Type type = Location.Location_Type.Paid_Location;
        String ip = null;
        String cipher = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                title = readTitle(parser);
            } else if (name.equals("type")) {
                type = readType(parser);
            } else if (name.equals("openvpn-udp")) {
                // read ip for udp connection
                ip = parser.getAttributeValue(null, "ip");
                cipher = parser.getAttributeValue(null, "cipher"); // get cipher

                //Skip to next tag so we don't read the rest of <openvpn-udp>, others
                parser.nextTag();
                // nextTag throws on non-whitespace text, and require fails if a child element
                // follows, so <openvpn-udp> must be empty; the parser then rests on its end tag.
                parser.require(XmlPullParser.END_TAG, ns, "openvpn-udp");
            } else if (title.equals("Trial") && name.equals("openvpn")) {
                // read ip for trial tcp connection
                ip = parser.getAttributeValue(null, "ip");

                //Skip to end of trial <openvpn>
                parser.nextTag();
                // This branch runs only when <name> came earlier with the exact text Trial. It
                // keeps any cipher read from <openvpn-udp>, and whichever of the two elements
                // comes last sets the ip. The element must be empty, as in the UDP branch.
                parser.require(XmlPullParser.END_TAG, ns, "openvpn");
            } else {
                skip(parser);
            }
        }
        // Location's constructor then forces Trial_Location when the title is Trial in any case,
        // whatever <type> said.
        return ip != null ? new Location(title, ip, type, cipher) : null;
    }


    private Location.Location_Type readType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "type");
        Location.Location_Type loc_type = Location.Location_Type.Paid_Location;
        String type = readText(parser);
        // The match is case-sensitive, so text such as Free or an empty <type/> falls through to
        // Paid_Location.
        if (type.equals(TYPE_FREE_CONTENT)) {
            loc_type = Location.Location_Type.Free_Location;
        }
        else if (type.equals(TYPE_FREEMIUM_CONTENT)) {
            loc_type = Location.Location_Type.Freemium_Location;
        }

        parser.require(XmlPullParser.END_TAG, ns, "type");
        return loc_type;
    }

    private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "name");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "name");
        return title;
    }

    // For the tags name and type, extracts their text values.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element, next returns END_TAG and "" is returned with the parser already on
        // the end tag. Otherwise nextTag moves from the text to the end tag, so the callers'
        // END_TAG checks hold either way.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /*
      * Skips everything between <xx> and </xx>
      */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements. For <a><b/></a> it goes 1, 2 at <b>, 1 at </b>, 0 at </a>,
        // leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
