/*
 * Models one contact as a set of typed sub-data holders (names, phones, emails and so on) plus a
 * custom ringtone, and turns them into content-provider operations for persistence. initSubDataMap
 * registers each holder in subDataMap under its data class, so the typed accessors and the
 * class-keyed addSubData/getSubData* methods reach the same holder objects. A dotted path such as
 * "phone.number" is resolved by reflection to a holder field, then to a getter or setter on an
 * item of that holder. The insert, delete, id-assignment and store hooks each walk every
 * registered holder, so one operation list covers the whole contact.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class OneContactBase extends OneData implements Persistable {
    /**
     * Field code handed to checkWhatUpdateForModify by setCustomRingtone.
     */
    protected static final int MODIFIED_FIELD_CUSTOMRINGTONE = 8;
    /**
     * Static and mutable, so one assignment switches deleteSubData between deleteLite and
     * delete(operations) for every contact instance at once.
     */
    static public boolean USE_LITE_DELETE = true;

    /**
     * Null until set; it is not kept in any sub-data holder, so toStringBuffer prints it as a
     * plain field and none of the holder hooks touch it.
     */
    protected String customRingtone = null;
    /**
     * Each holder field is named as its singular holder name plus "s" (sipAddresses for
     * "sipAddress"); getSingleHolder finds holders by that rule, so renaming a field breaks
     * dotted-path access for that type.
     */
    protected NameHolder names = new NameHolder();
    protected GroupMembershipHolder groupMemberships = new GroupMembershipHolder();
    protected PhoneHolder phones = new PhoneHolder();
    protected EmailHolder emails = new EmailHolder();
    protected EventHolder events = new EventHolder();
    protected ImHolder ims = new ImHolder();
    protected NicknameHolder nicknames = new NicknameHolder();
    protected NoteHolder notes = new NoteHolder();
    protected OrganizationHolder organizations = new OrganizationHolder();
    protected PhotoHolder photos = new PhotoHolder();
    protected RelationHolder relations = new RelationHolder();
    protected PostalHolder postals = new PostalHolder();
    protected WebsiteHolder websites = new WebsiteHolder();
    protected SipAddressHolder sipAddresses = new SipAddressHolder();
    /**
     * Keyed by each holder's dataClass and filled by initSubDataMap in both constructors; the
     * class-keyed methods and the persistence hooks all reach holders through it.
     */
    protected Map<Class<? extends OneData>, ContactDataHolder<?>> subDataMap = null;

    abstract public void load(ContentResolver resolver);
    abstract public void save(ContentResolver resolver);

    /**
     * Field initializers create the holders before this body runs, so initSubDataMap registers
     * non-null holders.
     */
    public OneContactBase() {
        super();
        initSubDataMap();
    }

    public OneContactBase(final String id) {
        super(id);
        initSubDataMap();
    }

    public void markAdded() {
        super.markAdded();
    }

    public void markRemoved() {
        super.markRemoved();
    }

    /**
     * The typed add/remove/count/index/id methods from here on each forward to one holder field,
     * the same holder object that subDataMap returns for that data class.
     */
    public void addName(final OneName data) {
        names.addData(data);
    }

    public void removeName(final OneName data) {
        names.removeData(data);
    }

    public int getNameCount() {
        return names.getDataCount();
    }

    public OneName getNameAtIndex(final int index) {
        return names.getDataAtIndex(index);
    }

    public OneName getNameForId(final String id) {
        return names.getDataForId(id);
    }

    public void addGroupMembership(final OneGroupMembership data) {
        groupMemberships.addData(data);
    }

    public void removeGroupMembership(final OneGroupMembership data) {
        groupMemberships.removeData(data);
    }

    public int getGroupMembershipCount() {
        return groupMemberships.getDataCount();
    }

    public OneGroupMembership getGroupMembershipAtIndex(final int index) {
        return groupMemberships.getDataAtIndex(index);
    }

    public OneGroupMembership getGroupMembershipForId(final String id) {
        return groupMemberships.getDataForId(id);
    }

    public void addPhone(final OnePhone data) {
        phones.addData(data);
    }

    public void removePhone(final OnePhone data) {
        phones.removeData(data);
    }

    public int getPhoneCount() {
        return phones.getDataCount();
    }

    public OnePhone getPhoneAtIndex(final int index) {
        return phones.getDataAtIndex(index);
    }

    public OnePhone getPhoneForId(final String id) {
        return phones.getDataForId(id);
    }

    public void addEmail(final OneEmail data) {
        emails.addData(data);
    }

    public void removeEmail(final OneEmail data) {
        emails.removeData(data);
    }

    public int getEmailCount() {
        return emails.getDataCount();
    }

    public OneEmail getEmailAtIndex(final int index) {
        return emails.getDataAtIndex(index);
    }

    public OneEmail getEmailForId(final String id) {
        return emails.getDataForId(id);
    }

    public void addEvent(final OneEvent data) {
        events.addData(data);
    }

    public void removeEvent(final OneEvent data) {
        events.removeData(data);
    }

    public int getEventCount() {
        return events.getDataCount();
    }

    public OneEvent getEventAtIndex(final int index) {
        return events.getDataAtIndex(index);
    }

    public OneEvent getEventForId(final String id) {
        return events.getDataForId(id);
    }

    public void addIm(final OneIm data) {
        ims.addData(data);
    }

    public void removeIm(final OneIm data) {
        ims.removeData(data);
    }

    public int getImCount() {
        return ims.getDataCount();
    }

    public OneIm getImAtIndex(final int index) {
        return ims.getDataAtIndex(index);
    }

    public OneIm getImForId(final String id) {
        return ims.getDataForId(id);
    }

    public void addNickname(final OneNickname data) {
        nicknames.addData(data);
    }

    public void removeNickname(final OneNickname data) {
        nicknames.removeData(data);
    }

    public int getNicknameCount() {
        return nicknames.getDataCount();
    }

    public OneNickname getNicknameAtIndex(final int index) {
        return nicknames.getDataAtIndex(index);
    }

    public OneNickname getNicknameForId(final String id) {
        return nicknames.getDataForId(id);
    }

    public void addNote(final OneNote data) {
        notes.addData(data);
    }

    public void removeNote(final OneNote data) {
        notes.removeData(data);
    }

    public int getNoteCount() {
        return notes.getDataCount();
    }

    public OneNote getNoteAtIndex(final int index) {
        return notes.getDataAtIndex(index);
    }

    public OneNote getNoteForId(final String id) {
        return notes.getDataForId(id);
    }

    public void addOrganization(final OneOrganization data) {
        organizations.addData(data);
    }

    public void removeOrganization(final OneOrganization data) {
        organizations.removeData(data);
    }

    public int getOrganizationCount() {
        return organizations.getDataCount();
    }

    public OneOrganization getOrganizationAtIndex(final int index) {
        return organizations.getDataAtIndex(index);
    }

    public OneOrganization getOrganizationForId(final String id) {
        return organizations.getDataForId(id);
    }

    public void addPhoto(final OnePhoto data) {
        photos.addData(data);
    }

    public void removePhoto(final OnePhoto data) {
        photos.removeData(data);
    }

    public int getPhotoCount() {
        return photos.getDataCount();
    }

    public OnePhoto getPhotoAtIndex(final int index) {
        return photos.getDataAtIndex(index);
    }

    public OnePhoto getPhotoForId(final String id) {
        return photos.getDataForId(id);
    }

    public void addRelation(final OneRelation data) {
        relations.addData(data);
    }

    public void removeRelation(final OneRelation data) {
        relations.removeData(data);
    }

    public int getRelationCount() {
        return relations.getDataCount();
    }

    public OneRelation getRelationAtIndex(final int index) {
        return relations.getDataAtIndex(index);
    }

    public OneRelation getRelationForId(final String id) {
        return relations.getDataForId(id);
    }

    public void addPostal(final OnePostal data) {
        postals.addData(data);
    }

    public void removePostal(final OnePostal data) {
        postals.removeData(data);
    }

    public int getPostalCount() {
        return postals.getDataCount();
    }

    public OnePostal getPostalAtIndex(final int index) {
        return postals.getDataAtIndex(index);
    }

    public OnePostal getPostalForId(final String id) {
        return postals.getDataForId(id);
    }

    public void addWebsite(final OneWebsite data) {
        websites.addData(data);
    }

    public void removeWebsite(final OneWebsite data) {
        websites.removeData(data);
    }

    public int getWebsiteCount() {
        return websites.getDataCount();
    }

    public OneWebsite getWebsiteAtIndex(final int index) {
        return websites.getDataAtIndex(index);
    }

    public OneWebsite getWebsiteForId(final String id) {
        return websites.getDataForId(id);
    }

    public void addSipAddress(final OneSipAddress data) {
        sipAddresses.addData(data);
    }

    public void removeSipAddress(final OneSipAddress data) {
        sipAddresses.removeData(data);
    }

    public int getSipAddressCount() {
        return sipAddresses.getDataCount();
    }

    public OneSipAddress getSipAddressAtIndex(final int index) {
        return sipAddresses.getDataAtIndex(index);
    }

    /**
     * Looks up the holder by the runtime class of subData, so that class must equal a registered
     * holder's dataClass; any other class makes subDataMap.get return null and the call fails with
     * NullPointerException.
     */
    public void addSubData(final OneData subData) {
        addSubData(subData.getClass(), subData);
    }

    /**
     * Lets the caller choose the map key explicitly instead of using the object's runtime class.
     */
    public void addSubData(final Class<? extends OneData> dataClass,
            final OneData subData) {
        subDataMap.get(dataClass).addOneData(subData);
    }

    public void removeSubData(final OneData subData) {
        removeSubData(subData.getClass(), subData);
    }

    public void removeSubData(final Class<? extends OneData> dataClass,
            final OneData subData) {
        subDataMap.get(dataClass).removeOneData(subData);
    }

    /**
     * Same lookup rule as addSubData: an unregistered class gives a NullPointerException, not a
     * count of zero.
     */
    public int getSubDataCount(final Class<? extends OneData> dataClass) {
        return subDataMap.get(dataClass).getDataCount();
    }

    public OneData getSubDataAtIndex(final Class<? extends OneData> dataClass,
            final int index) {
        // dataClass.cast throws ClassCastException if the stored item is not an instance of
        // dataClass; a null result passes through unchanged.
        return dataClass.cast(subDataMap.get(dataClass).getDataAtIndex(index));
    }

    public OneData getSubDataForId(final Class<? extends OneData> dataClass,
            final String id) {
        return dataClass.cast(subDataMap.get(dataClass).getDataForId(id));
    }

    /**
     * Walks the holder's list in order and lets the filter decide for each item: a negative result
     * skips it, zero keeps it and stops the walk, and a positive result keeps it and continues.
     * For results -1, 1, 0, 1 on four items, the returned list holds items two and three.
     */
    public List<OneData> getFilteredSubData(
            final Class<? extends OneData> dataClass, final ContactSubDataFilter f) {
        final ArrayList<? extends OneData> data = subDataMap.get(dataClass).data;
        // Returns null, not an empty list, when the holder has no list; an empty list gives an
        // empty result.
        if (data == null) return null;

        final ArrayList<OneData> filteredList = new ArrayList<OneData>();
        for (OneData oneData : data) {
            final int filterResult = f.filterOneData(oneData);
            if (filterResult < 0) continue;
            filteredList.add(oneData);
            if (filterResult == 0) break;
        }
        return filteredList;
    }

    public void setCustomRingtone(final String val) {
        // Marks the ringtone field as modified before storing the value; any value, null included,
        // is accepted.
        checkWhatUpdateForModify(MODIFIED_FIELD_CUSTOMRINGTONE);
        customRingtone = val;
    }

    public String getCustomRingtone() {
        return customRingtone;
    }

    public String getSingleFieldStringValue(final String name) {
        // Casts whatever the reflected getter returns, so a property that is not a String gives
        // ClassCastException.
        return (String)getSingleFieldValue(name);
    }

    /**
     * Splits a dotted path at the first '.', returns the part before it, and appends the rest to
     * fieldNameInHolder with its first letter upper-cased. For "phone.number" it returns "phone"
     * and appends "Number". A name without '.' makes substring(0, -1) throw, and a name ending in
     * '.' makes charAt throw.
     */
    protected String separateFieldNameToHolderAndField(final String name,
            final StringBuffer fieldNameInHolder) {
        final int pos = name.indexOf('.');
        final String holderName = name.substring(0, pos);
        fieldNameInHolder.append(Character.toUpperCase(name.charAt(pos + 1)));
        fieldNameInHolder.append(name.substring(pos + 2));
        return holderName;
    }

    /**
     * Appends "s" to holderName and reads that field as declared on OneContactBase itself, so only
     * the holders declared here can be reached, not fields added by subclasses. For "phone" it
     * reads phones. Every reflection failure is rethrown unchecked.
     */
    protected ContactDataHolder<?> getSingleHolder(final String holderName) {
        try {
            return (ContactDataHolder<?>)
                (OneContactBase.class.getDeclaredField(holderName + "s")).get(this);
        }
        catch (final SecurityException ex) {
            throw new RuntimeException(ex);
        }
        catch (final NoSuchFieldException ex) {
            throw new RuntimeException(ex);
        }
        catch (final IllegalArgumentException ex) {
            throw new RuntimeException(ex);
        }
        catch (final IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads one property: "phone.number" resolves to the phones holder and calls getNumber() on
     * the item the holder returns for DATAHOLDERINDEX_GETDEFAULT_OR_NULL. Returns null when no
     * item comes back. Any reflection failure, including an exception thrown by the getter itself,
     * is wrapped in RuntimeException.
     */
    public Object getSingleFieldValue(final String name) {
        final StringBuffer fieldNameInHolder = new StringBuffer();
        final String holderName = separateFieldNameToHolderAndField(name, fieldNameInHolder);
        final ContactDataHolder<?> holder = getSingleHolder(holderName);
        final OneData item = holder.getDataAtIndex(DataHolder.DATAHOLDERINDEX_GETDEFAULT_OR_NULL);
        if (item == null) return null;
        try {
            return item.getClass()
                .getMethod("get" + fieldNameInHolder.toString())
                .invoke(item);
        }
        catch (final SecurityException ex) {
            throw new RuntimeException(ex);
        }
        catch (final NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        catch (final IllegalArgumentException ex) {
            throw new RuntimeException(ex);
        }
        catch (final IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        catch (final InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void setSingleFieldStringValue(final String name, final String val) {
        setSingleFieldValue(name, val, String.class);
    }

    /**
     * Mirrors getSingleFieldValue but asks the holder with DATAHOLDERINDEX_GETDEFAULT_OR_ADD and
     * calls a set method found by getMethod with exactly valueType as its parameter type.
     * "phone.number" with String.class looks up setNumber(String), so a setter whose declared
     * parameter type differs from valueType is not found and NoSuchMethodException is wrapped.
     */
    public void setSingleFieldValue(final String name, final Object val, final Class<?> valueType) {
        final StringBuffer fieldNameInHolder = new StringBuffer();
        final String holderName = separateFieldNameToHolderAndField(name, fieldNameInHolder);
        final ContactDataHolder<?> holder = getSingleHolder(holderName);
        final OneData item = holder.getDataAtIndex(DataHolder.DATAHOLDERINDEX_GETDEFAULT_OR_ADD);
        try {
            // The setter is invoked on item directly, so the holder must return a non-null item
            // for this index constant.
            item.getClass()
                .getMethod("set" + fieldNameInHolder.toString(), valueType)
                .invoke(item, val);
        }
        catch (final SecurityException ex) {
            throw new RuntimeException(ex);
        }
        catch (final NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }
        catch (final IllegalArgumentException ex) {
            throw new RuntimeException(ex);
        }
        catch (final IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        catch (final InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Appends the inherited fields first, then the ringtone and each holder by name. This list
     * fixes the output order, unlike the persistence hooks, which follow subDataMap's HashMap
     * order.
     */
    protected StringBuffer toStringBuffer(final StringBuffer sb) {
        super.toStringBuffer(sb);
        toStringBufferOfField(sb, "customRingtone");
        toStringBufferOfDataHolder(sb, "names");
        toStringBufferOfDataHolder(sb, "groupMemberships");
        toStringBufferOfDataHolder(sb, "phones");
        toStringBufferOfDataHolder(sb, "emails");
        toStringBufferOfDataHolder(sb, "events");
        toStringBufferOfDataHolder(sb, "ims");
        toStringBufferOfDataHolder(sb, "nicknames");
        toStringBufferOfDataHolder(sb, "notes");
        toStringBufferOfDataHolder(sb, "organizations");
        toStringBufferOfDataHolder(sb, "photos");
        toStringBufferOfDataHolder(sb, "relations");
        toStringBufferOfDataHolder(sb, "postals");
        toStringBufferOfDataHolder(sb, "websites");
        toStringBufferOfDataHolder(sb, "sipAddresses");
        return sb;
    }

    protected Collection<ContactDataHolder<?>> getSubDataHolders() {
        // Returns the map's live values view, so iteration follows HashMap order, not the order in
        // which holders were registered.
        return subDataMap.values();
    }

    protected void putSubDataMap(final ContactDataHolder<?> subDataHolder) {
        // A second holder with the same dataClass would replace the first, which would then be
        // left out of every persistence hook.
        subDataMap.put(subDataHolder.dataClass, subDataHolder);
    }

    protected void initSubDataMap() {
        // Replaces any existing map with a new one and registers the fourteen holder fields.
        subDataMap = new HashMap<Class<? extends OneData>, ContactDataHolder<?>>();
        putSubDataMap(names);
        putSubDataMap(groupMemberships);
        putSubDataMap(phones);
        putSubDataMap(emails);
        putSubDataMap(events);
        putSubDataMap(ims);
        putSubDataMap(nicknames);
        putSubDataMap(notes);
        putSubDataMap(organizations);
        putSubDataMap(photos);
        putSubDataMap(relations);
        putSubDataMap(postals);
        putSubDataMap(websites);
        putSubDataMap(sipAddresses);
    }

    @Override
    protected void insertSubData(final ArrayList<ContentProviderOperation> operations,
            final Object masterValue) {
        // Each holder appends its own insert operations to the shared list; masterValue is passed
        // through unchanged to every holder.
        for (ContactDataHolder<?> contactDataHolder : getSubDataHolders()) {
            contactDataHolder.insert(operations, masterValue);
        }
    }

    @Override
    protected void deleteSubData(final ArrayList<ContentProviderOperation> operations) {
        for (final ContactDataHolder<?> contactDataHolder : getSubDataHolders()) {
            // USE_LITE_DELETE is read for each holder, but it is static, so every holder in one
            // call takes the same branch; deleteLite receives no operations list, so that branch
            // adds nothing to operations from this call.
            if (USE_LITE_DELETE) {
                contactDataHolder.deleteLite();
            }
            else {
                contactDataHolder.delete(operations);
            }
        }
    }

    @Override
    protected void setSubDataIdByContentProviderResult(final ContentProviderResult[] results) {
        // Every holder is handed the whole results array, in HashMap order.
        for (final ContactDataHolder<?> contactDataHolder : getSubDataHolders()) {
            contactDataHolder.setIdByContentProviderResult(results);
        }
    }

    @Override
    protected void storeSubData(final ArrayList<ContentProviderOperation> operations) {
        for (final ContactDataHolder<?> contactDataHolder : getSubDataHolders()) {
            try {
                // Each holder is saved with the contact's own id, inherited from OneData; an
                // InterruptedException from one holder ends only that holder's save, and the
                // remaining holders still get their save call.
                contactDataHolder.save(operations, id);
            }
            catch (final InterruptedException ex) {
                // そのまま続行(nop)
            }
        }
    }
}
