package com.gardemex.android;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * This class parses the location coordinates XML: <gardemex><coordinates><location> entries, each
 * with a <name>, a <latitude> and a <longitude>.
 */
public class CoordinatesParser {

    private static final String ns = null;

    /**
     * Pass in Reader
     * @param in
     * @return HashMap of location name to its coordinates

     * @throws XmlPullParserException
     * @throws IOException
     */
    public HashMap<String, LatLng> parse(Reader in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in);
            parser.nextTag();

            return readXML(parser);
        } finally {
            in.close();
        }
    }

    private HashMap<String, LatLng> readXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        HashMap<String, LatLng> coordinates = new HashMap<String, LatLng>();

        parser.require(XmlPullParser.START_TAG, ns, "gardemex");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("coordinates")) {
                readCoordinates(parser, coordinates);
            } else {
                skip(parser);
            }
        }

        return coordinates;
    }

    private void readCoordinates(XmlPullParser parser, HashMap<String, LatLng> coordinates) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "coordinates");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("location")) {
                readLocation(parser, coordinates);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Entries missing a name, a latitude or a longitude are left out.
     */
    private void readLocation(XmlPullParser parser, HashMap<String, LatLng> coordinates) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "location");
        String title = null;
        String latitude = null;
        String longitude = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                title = readElementText(parser, "name");
            } else if (name.equals("latitude")) {
                latitude = readElementText(parser, "latitude");
            } else if (name.equals("longitude")) {
                longitude = readElementText(parser, "longitude");
            } else {
                skip(parser);
            }
        }

        if (title != null && latitude != null && longitude != null) {
            coordinates.put(title, new LatLng(Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim())));
        }
    }

    private String readElementText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return result;
    }

    /*
      * Skips everything between <xx> and </xx>
      */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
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
