package app.notes;

/**
 * Holder for one backup entry. Defaults are empty strings, a zero time, unchecked and enabled, so
 * fields are never null unless set.
 */
public class BackupRecord {

    /**
     * Copies each field. All fields are primitives or immutable strings, so changing the copy
     * never affects this record.
     */
    public BackupRecord copy () {
        BackupRecord newCopy = new BackupRecord();
        newCopy.setName(name);
        newCopy.setLastModified(lastModified);
        newCopy.setChecked(checked);
        newCopy.setEnabled(enabled);
        newCopy.setFileName(fileName);
        newCopy.setFolder(folder);

        return newCopy;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getFileName() { return fileName; }

    public String getFolder() { return folder; }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public void setFolder(String folder) { this.folder = folder; }

    private long lastModified=0L;
    private String name="";
    private String folder = "";
    private String fileName="";
    private boolean checked=false;
    private boolean enabled=true;
}
