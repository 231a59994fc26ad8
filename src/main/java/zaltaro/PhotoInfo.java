/*
 * Mutable holder for a name, pass, numeric id and int color. The constructor sets them to empty
 * strings and zeros, the setters are synchronized on the instance, and the getters simply return
 * the fields.
 */
package zaltaro;

class PhotoInfo {
    private String name;
    private String pass;
    private long id;
    private int color;
    PhotoInfo(){
        this.name = "";
        this.pass = "";
        this.id = 0;
        this.color = 0;
    }
    public synchronized void setName(String content) {
        this.name = content;
    }
    public synchronized void setPass(String content) {
        this.pass = content;
    }
    public synchronized void setId(long content) {
        this.id = content;
    }
    public synchronized void setColor(int content) {
        this.color = content;
    }
    public String getName() {
        return name;
    }
    public String getPass() {
        return pass;
    }
    public long getId() {
        return id;
    }
    public int getColor() {
        return color;
    }
}
