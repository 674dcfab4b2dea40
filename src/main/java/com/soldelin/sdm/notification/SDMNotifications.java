/*
 * Holds up to capacity notifications in a list kept in ascending order of creation time, plus a
 * map from change id to a status record holding the entry's list index and removal time. Removed
 * ids stay in the map as tombstones, so later copies that are not newer are rejected, and
 * purgeExpired drops tombstones older than seven days. Each mutation sets a dirty flag that
 * callers read with isDirty and reset with markClean, and each list change is followed by
 * reindexing so stored indexes match list positions.
 */
package com.soldelin.sdm.notification;

import android.util.Log;

import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SDMNotifications implements Serializable {
    private int capacity;
    private ArrayList<SDMNotification> notificationSorted;
    private HashMap<Integer, SDMNotificationStatus> notificationLookup;
    /**
     * Unseen count set by callers and reset to 0 by clear.
     */
    private int notSeen;
    /**
     * Both transient fields are left out of serialization, so a restored store does not carry
     * dirty or latestCreatedAt over.
     */
    private transient boolean dirty;
    private transient long latestCreatedAt;

    public SDMNotifications(int capacity) {
        this.capacity = capacity;
        // map may hold more entries than the list, since removed ids stay in it
        this.notificationLookup = new HashMap<>(capacity);
        this.notificationSorted = new ArrayList<>(capacity);

        notSeen = 0;
        dirty = false;
        // -1 means no rejected notification seen yet
        latestCreatedAt = -1;
    }

    /**
     * Accepts an unknown id, a tombstoned id with a strictly newer creation time, or a live id
     * whose stored copy is strictly older. For example, live id 5 created at 100 is replaced by a
     * copy created at 101 but not by one created at 100.
     */
    public boolean addNotification(SDMNotification notification) {
        int id = notification.getChange().getId();
        long createdAt = notification.getChange().getCreated();

        SDMNotificationStatus status = notificationLookup.get(id);
        if (status == null ||
                status.isRemoved() && createdAt > status.createdAt) {
            // new or create a new one by replacing garbage
            if (notificationSorted.size() >= capacity)
                // purge
                removeNotification(notificationSorted.get(0).getChange().getId());

            // A full list first loses its oldest entry at index 0, even when the incoming one is
            // older still, so size never exceeds capacity.
            insertSorted(notification);

            Log.d(getClass().getSimpleName(), "Add notification " + id);

            setDirty(true);

            return true;
        } else if (!status.isRemoved()) {
            // existing one within buffer

            SDMNotification existingNotification = notificationSorted.get(status.indexInSorted);
            if (createdAt > existingNotification.getChange().getCreated()) {
                // newer version -- replace it
                removeNotification(existingNotification.getChange().getId());
                insertSorted(notification);

                Log.d(getClass().getSimpleName(), "Update notification " + id);

                setDirty(true);

                return true;
            }
        }

        // reject all others
        latestCreatedAt = Math.max(createdAt, latestCreatedAt);

        // Rejected entries only raise latestCreatedAt to the largest creation time seen among
        // them.
        return false;
    }
    
    public void removeByEntityId(int entityId) {
        ArrayList<SDMNotification> removedList = new ArrayList<>();

        for(int i = 0; i < notificationSorted.size(); i++) {
            SDMNotification current = notificationSorted.get(i);
            if (current.getChange().getEntityId() == entityId) {
                int id = current.getChange().getId();
                SDMNotificationStatus status = notificationLookup.get(id);

                // Matches are tombstoned during the loop and removed together afterwards, so the
                // loop's indexes stay valid; the whole list is then reindexed.
                status.removedAt = JsonHelper.nowSeconds();

                removedList.add(current);
            }
        }

        if (removedList.size() > 0) {
            notificationSorted.removeAll(removedList);

            setDirty(true);
            reindexFrom(0);
        }
    }

    public void removeNotification(int id) {
        SDMNotificationStatus status = notificationLookup.get(id);

        if (status != null && !status.isRemoved()) {
            // remove from sorted
            notificationSorted.remove(status.indexInSorted);

            setDirty(true);

            // keep in look up, marked as removed
            status.removedAt = JsonHelper.nowSeconds();

            // Later entries shifted down by one, so indexes are rewritten from the removed
            // position; removing index 2 of 5 renumbers the old 3 and 4 as 2 and 3.
            reindexFrom(status.indexInSorted);
        }
    }

    public void clear() {
        if (notificationSorted.size() > 0) {
            // Tombstones are dropped too, so removed ids can be added again with any creation
            // time; an empty list leaves the map untouched.
            notificationLookup.clear();
            notificationSorted.clear();

            notSeen = 0;

            setDirty(true);
        }
    }

    private void insertSorted(SDMNotification notification) {
        int size = notificationSorted.size();

        long createdAt = notification.getChange().getCreated();
        int id = notification.getChange().getId();

        // Scans backwards past every entry created later, and an equal time stops the scan, so
        // ties go after existing entries. With times 10, 20, 30 and a new 15, index falls from 2
        // to 0, the entry goes to position 1, and the old 20 and 30 are reindexed from 2.
        int index = size - 1;

        // skip elements till failure
        while (index >= 0 && createdAt < notificationSorted.get(index).getChange().getCreated()) {
            index--;
        }

        if (index == size-1) {
            // append at the end of array
            notificationSorted.add(notification);
        } else {
            notificationSorted.add(index+1, notification);
            // trigger reindex from next elem
            reindexFrom(index+2);
        }
        // index+1 is the position just filled in both branches.
        SDMNotificationStatus status = new SDMNotificationStatus(index+1, createdAt);
        notificationLookup.put(id, status);
    }

    private void reindexFrom(int startIdx) {
        for(int i = startIdx; i < notificationSorted.size(); i++) {
            int id = notificationSorted.get(i).getChange().getId();
            // Needs a map entry for every listed id, which insertSorted creates.
            notificationLookup.get(id).indexInSorted = i;
        }
    }

    public void purgeExpired() {
        Iterator<Integer> iterator = notificationLookup.keySet().iterator();
        // Ids are collected first and removed after the loop, since changing the map while its key
        // iterator runs throws ConcurrentModificationException.
        ArrayList<Integer> removedIds = new ArrayList<>();
        while(iterator.hasNext()) {
            int id = iterator.next();
            SDMNotificationStatus status = notificationLookup.get(id);
            if (status.isRemoved() && status.removedAt < (JsonHelper.nowSeconds() - 604800)) {
                // over 7 days since remove call till now, then remove
                removedIds.add(id);
            }
        }
        if (removedIds.size() > 0) {
            Log.d("SDMNotifications", removedIds.size() + " entries removed from notificationLookup");
            notificationLookup.keySet().removeAll(removedIds);
            setDirty(true);
        }
    }

    public int size() {
        return notificationSorted.size();
    }

    public SDMNotification getNotification(int index) {
        return notificationSorted.get(index);
    }

    public SDMNotification getNewest() {
        return notificationSorted.size() > 0 ? getNotification(notificationSorted.size()-1) : null;
    }

    /**
     * Largest creation time among rejected entries, or -1 if none was rejected.
     */
    public long getLatestCreatedAt() {
        return latestCreatedAt;
    }

    public void setNotSeen(int notSeen) {
        // Marks the store dirty only when the count actually changes.
        if (this.notSeen != notSeen) {
            this.notSeen = notSeen;
            setDirty(true);
        }
    }

    public int getNotSeen() {
        return notSeen;
    }

    private void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markClean() {
        setDirty(false);
    }

    /**
     * removedAt 0 marks a live entry, and any positive seconds value marks a tombstone.
     */
    private class SDMNotificationStatus implements Serializable {
        public int indexInSorted;
        public long createdAt;
        public long removedAt;

        public SDMNotificationStatus(int indexInSorted, long createdAt) {
            this.indexInSorted = indexInSorted;
            this.createdAt = createdAt;

            this.removedAt = 0;
        }

        public boolean isRemoved() {
            return removedAt > 0;
        }
    }
}
