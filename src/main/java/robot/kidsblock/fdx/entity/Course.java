/*
 * Mutable bean for one course, holding a name, its English form and a url, all null until set;
 * toString prints all three fields.
 */
package robot.kidsblock.fdx.entity;

public class Course {
    private String name;
    private String nameEng;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameEng() {
        return nameEng;
    }

    public void setNameEng(String nameEng) {
        this.nameEng = nameEng;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "Course{name=" + name + ", nameEng=" + nameEng + ", url=" + url + "}";
    }
}
