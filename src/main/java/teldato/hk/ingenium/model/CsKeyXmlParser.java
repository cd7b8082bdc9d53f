package teldato.hk.ingenium.model;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CS key database: for each firmware build id, the keys with their id and their byte
 * offset and length in the image.
 *
 * <pre>
 * &lt;cskey_db&gt;
 *     &lt;build id="0"&gt;
 *         &lt;cskey name="BT_ADDRESS" id="1" offset="8" length="6"/&gt;
 *     &lt;/build&gt;
 * &lt;/cskey_db&gt;
 * </pre>
 * Numbers may be decimal or "0x" hex. Build id 0 is the default set.
 */
public class CsKeyXmlParser {
    /**
     * A database here replaces the bundled one.
     */
    public static final String CSKEY_XML_FILE = Environment.getExternalStorageDirectory().getPath()
            + "/csr/cskey_db.xml";

    /**
     * Returns the keys listed under the build with the given id, empty if there is none.
     */
    public List<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<CskeyItem> items = new ArrayList<>();
        boolean inBuild = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("build")) {
                inBuild = (intAttribute(parser, "id") == buildId);
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("build")) {
                inBuild = false;
            } else if (event == XmlPullParser.START_TAG && parser.getName().equals("cskey") && inBuild) {
                items.add(new CskeyItem(parser.getAttributeValue(null, "name"), intAttribute(parser, "id"),
                        intAttribute(parser, "offset"), intAttribute(parser, "length")));
            }
        }
        return items;
    }

    private static int intAttribute(XmlPullParser parser, String name) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, name);
        try {
            // A missing attribute becomes "null", which fails like any other bad number.
            return Integer.decode(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Bad attribute " + name + "=" + value, parser, e);
        }
    }
}
