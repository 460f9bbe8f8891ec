/*
 * Checks that UserInfoParser turns a string map into a userInfo XML element and reads it back.
 * Before each test, setUp builds a two-entry map and the XML text expected for it. The tests
 * compare parser output with these fixtures in three directions: map to XML, XML through a pull
 * parser to map, and XML string to map.
 */
package com.quickblox.videochat.webrtc;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class UserInfoParserTest extends TestCase{

    private UserInfoParser parser;
    private Map<String, String> testUserInfo;
    private String checkString;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        parser = new UserInfoParser();
        testUserInfo = new HashMap<>();
        testUserInfo.put("Param1", "Value1");
        testUserInfo.put("Param2", "Value2");
        // Each key becomes a child element holding its value. testParseToXML compares strings
        // exactly, so any change in whitespace or element order fails it.
        checkString = "<userInfo><Param1>Value1</Param1><Param2>Value2</Param2></userInfo>";
    }

    public void testParseToXML() {
        XmlStringBuilder testXMLResult = parser.parseToXML(testUserInfo);
        assertTrue(testXMLResult.toString().equals(checkString));
    }

    public void testParseFromXML() {
        XmlPullParser testParser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            testParser = factory.newPullParser();
            testParser.setInput(new StringReader(checkString));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // The size check is needed because isOpponentsIDListEquals only checks entries that were
        // returned, so a result missing a key would otherwise pass.
        Map<String, String> resUserInfo = parser.parseFromXML(testParser);
        if (resUserInfo.size() == testUserInfo.size()) {
            assertTrue(isOpponentsIDListEquals(resUserInfo));
        } else {
            assertTrue(false);
        }
    }

    public void testParseOpponentsFromXMLString() {
        // Parses the raw XML text directly, using the user-info field name from QBSignalingSpec
        // instead of a prepared pull parser.
        Map<String, String> resultCandidates =
                parser.parseFromXMLString(checkString, QBSignalingSpec.QBSignalField.USER_INFO.getValue());
        assertTrue(isOpponentsIDListEquals(resultCandidates));
    }

    /**
     * Returns true only if every key in userInfo exists in testUserInfo with an equal value, so an
     * empty map gives true.
     */
    private boolean isOpponentsIDListEquals(Map<String, String> userInfo) {
        boolean result = true;

        for (String mapKey : userInfo.keySet()) {
            if (testUserInfo.containsKey(mapKey)) {
                if (!userInfo.get(mapKey).equals(testUserInfo.get(mapKey))){
                    result = false;
                    break;
                }
            } else {
                result = false;
                break;
            }
        }

        return result;
    }

}
