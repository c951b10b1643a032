package com.gardemex.android;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * This class parses the location coordinates XML: <location name="..." latitude="..." longitude="..."/>
 * entries under the root element.
 */
public class CoordinatesParser {

    /**
     * Pass in Reader
     * @param in
     * @return HashMap of location name to its coordinates

     * @throws XmlPullParserException
     * @throws IOException
     */
    public HashMap<String, LatLng> parse(Reader in) throws XmlPullParserException, IOException {
        HashMap<String, LatLng> coordinates = new HashMap<String, LatLng>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("location")) {
                    coordinates.put(parser.getAttributeValue(null, "name"),
                            new LatLng(Double.parseDouble(parser.getAttributeValue(null, "latitude")),
                                       Double.parseDouble(parser.getAttributeValue(null, "longitude"))));
                }
            }
            return coordinates;
        } finally {
            in.close();
        }
    }
}
