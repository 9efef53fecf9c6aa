/*
 * Holds one note's numeric id, creation text, title and body, plus the IsDirty and IsNew flags,
 * behind plain getter and setter pairs. GetClone produces a separate record carrying the same
 * values.
 */
package com.jaldalio.ben.safenotes;

public class NoteRecord {
    private long ID = 0;
    private String Created = "";
    private String Title = "";
    private String Note = "";
    private boolean IsDirty = false;
    /**
     * A fresh record starts as new and not dirty, with id 0 and empty strings.
     */
    private boolean IsNew = true;

    public long GetID() {
        return ID;
    }

    public void SetID(long id) {
        ID = id;
    }

    public String GetCreated() {
        return Created;
    }

    public void SetCreated(String created) {
        Created = created;
    }

    public String GetTitle() {
        return Title;
    }

    public void SetTitle(String title) {
        Title = title;
    }

    public String GetNote() {
        return Note;
    }

    public void SetNote(String note) {
        Note = note;
    }

    public boolean GetIsDirty() {
        return IsDirty;
    }

    public void SetIsDirty(boolean isDirty) {
        IsDirty = isDirty;
    }

    public boolean GetIsNew() {
        return IsNew;
    }

    public void SetIsNew(boolean isNew) {
        IsNew = isNew;
    }

    /**
     * Strings are immutable, so the clone shares no state that can change: setting a field on the
     * copy leaves this record as it was.
     */
    public NoteRecord GetClone() {
        NoteRecord rec = new NoteRecord();
        rec.SetCreated(Created);
        rec.SetID(ID);
        rec.SetIsDirty(IsDirty);
        rec.SetIsNew(IsNew);
        rec.SetNote(Note);
        rec.SetTitle(Title);
        return rec;
    }
}
