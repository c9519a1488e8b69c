/*
 * Turns the upgrade XML into an UpgradeEntity. It pulls every direct child of the root into a
 * name-to-text map, then builds the entity from that map by element name.
 */
package robot.kidsblock.fdx.upgrade;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the upgrade file: one element per UpgradeEntity field, named as the field, e.g.
 * &lt;versionCode&gt;2&lt;/versionCode&gt;. A missing element leaves its field null.
 */
public class UpgradeResultXMLParser {

    public UpgradeEntity parse(InputStream inStream) throws Exception {
        Map<String, String> v = new HashMap<>();
        XmlPullParser pullParser = Xml.newPullParser();
        // The stream is always decoded as UTF-8, whatever the XML prolog declares.
        pullParser.setInput(inStream, "UTF-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Depth 2 means a direct child of the root element. Deeper elements are never stored
            // as fields.
            if (eventType == XmlPullParser.START_TAG && pullParser.getDepth() == 2) {
                String name = pullParser.getName();
                // nextText needs a text-only element, so a child that holds further elements makes
                // it throw, and parse passes the exception on. A repeated name keeps its last
                // value, and surrounding whitespace is trimmed off.
                v.put(name, pullParser.nextText().trim());
            }
            eventType = pullParser.next();
        }
        // Names are matched case-sensitively. Elements not named here are read and then ignored,
        // and a missing name gives null.
        return new UpgradeEntity(
                v.get("uri"), v.get("changeLog"), v.get("md5"), v.get("versionCode"), v.get("versionName"),
                v.get("model3dUrl"), v.get("model3dInsectUrl"), v.get("model3dMpfUrl"),
                v.get("model3dSteamUrl"), v.get("model3dServoUrl"), v.get("model3dCodingBotUrl"),
                v.get("model3dLegoUrl"), v.get("validateCode"), v.get("model3dAiJiQiRenUrl"),
                v.get("modelXiaoXiaoJiXieShiUrl"), v.get("modelChaoNengJiXieShiUrl"),
                v.get("modelJiXieXunLianYingUrl"), v.get("modelXiaoXiaoJiQiRenUrl"),
                v.get("modelXiaoNiuDunShiYanShiUrl"), v.get("modelHaiYangTanXianJiaUrl"),
                v.get("modelHuiLiKuangBiaoUrl"), v.get("modelChiSeChongFengUrl"),
                v.get("modelFeiNiaoLeYuanUrl"), v.get("modelBaiBianChuangYiTongUrl"),
                v.get("modelDongWuShiJieUrl"), v.get("modelMiNiQiCheChengUrl"), v.get("modelJiSuSaiCheUrl"),
                v.get("modelJiXieXueTangUrl"), v.get("modelXiaoZhiXueJiXieUrl"),
                v.get("modelXiaoZhiXueDianDongUrl"), v.get("courseXiaoNiuDun"), v.get("courseProgrammer"),
                v.get("courseSteam"));
    }
}
