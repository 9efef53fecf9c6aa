package app.notes;

/**
 * Holder for one note: its row id, created date, title and body, and two flags, dirty (changed
 * since it was read or saved) and new (not yet in the store). Defaults are empty strings, id 0,
 * clean and new, so fields are never null unless set.
 */
public class BackupRecord {

    /**
     * Copies each field. All fields are primitives or immutable strings, so changing the copy
     * never affects this record.
     */
    public BackupRecord copy () {
        BackupRecord newCopy = new BackupRecord();
        newCopy.setCreated(created);
        newCopy.setId(id);
        newCopy.setDirty(dirty);
        newCopy.setNew(isNew);
        newCopy.setNote(note);
        newCopy.setTitle(title);

        return newCopy;
    }

    public String getCreated() {
        return created;
    }

    public long getId() {
        return id;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getNote() { return note; }

    public String getTitle() { return title; }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setNote(String note) { this.note = note; }

    public void setTitle(String title) { this.title = title; }

    private long id=0L;
    private String created="";
    private String title = "";
    private String note="";
    private boolean dirty=false;
    private boolean isNew=true;
}
