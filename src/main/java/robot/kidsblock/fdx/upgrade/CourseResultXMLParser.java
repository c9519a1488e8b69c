/*
 * Reads an XML stream with a pull parser and turns each course element into a Course whose name,
 * nameEng and url come from the text right after those child tags. A single pass walks the events
 * in order and holds the course being filled in a local until its end tag adds it to the list. The
 * result is an empty list when no course elements appear, and null when reading or parsing throws.
 */
package robot.kidsblock.fdx.upgrade;

import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import robot.kidsblock.fdx.entity.Course;

public class CourseResultXMLParser {

    /**
     * For <course><name>A</name><url>u</url></course> this yields one Course with name A and url
     * u; other tags and attributes are passed over.
     */
    public List<Course> getAll(InputStream inStream) {
        List<Course> courses = null;
        Course course = null;
        //得到pull解析器
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            //设置要解析的XML资源和编码方式
            pullParser.setInput(inStream, "UTF-8");
            //获取事件类型
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // A fresh parser reports START_DOCUMENT first, so the list exists before
                        // any course end tag adds to it.
                        courses = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        if (pullParser.getName().equals("course")) {
                            //创建Course
                            course = new Course();
                        } else if (pullParser.getName().equals("name")) {
                            // Steps onto the text inside the tag so getText returns its content;
                            // for an empty element the next event is the end tag and null is
                            // stored. The loop's own next() then moves past that end tag.
                            eventType = pullParser.next();
                            // course is only created by a course start tag, so these child tags
                            // must sit inside a course element; outside one, the call throws and
                            // the method returns null.
                            course.setName(pullParser.getText());
                        } else if (pullParser.getName().equals("nameEng")) {
                            eventType = pullParser.next();
                            course.setNameEng(pullParser.getText());
                        } else if (pullParser.getName().equals("url")) {
                            eventType = pullParser.next();
                            course.setUrl(pullParser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (pullParser.getName().equals("course")) {
                            //添加course到courses集合
                            courses.add(course);
                            course = null;
                        }
                        break;
                }
                //用pullParser来获取下一个事件
                eventType = pullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure drops the courses gathered so far, so callers get null and never a
            // partial list.
            return null;
        }
        return courses;
    }
}
