/*
 * Keeps an in-memory list of OneData records of one class, fills it from a content provider query
 * and saves the records one by one. Subclasses shape the query through getSelection and
 * getSelectionArgs; the defaults are read from static fields looked up by name. addData and
 * removeData only add or flag records, and save hands each record to its own save before dropping
 * those left without an id. For OnlyOneData classes the list holds at most one live record, which
 * the negative index constants fetch. Interrupt checks are skipped when the holder is a
 * ContactDataHolder.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * データのArrayList。
 *
 *
 */
@SuppressWarnings("serial")
public abstract class DataHolder<T extends OneData> implements ContactDataMarker, Serializable {
	/**
	 * Records flagged removed stay here. Only records whose id is null get dropped, by
	 * save(ContentResolver) and setIdByContentProviderResult.
	 */
	protected ArrayList<T> data;

	/**
	 * Class of the records. It is used to instantiate them by reflection, to choose the query URI
	 * and projection, and to test for OnlyOneData.
	 */
	protected Class<T> dataClass;

	/**
	 * Null here means no where clause.
	 */
	protected static final String SELECTION = null;
	protected static final String SORTORDER = null;

    /**
     * Sentinel indexes for getDataAtIndex. They mean something only when dataClass is an
     * OnlyOneData type; otherwise they reach ArrayList.get and throw.
     */
    public static final int DATAHOLDERINDEX_GETDEFAULT_OR_DUMMY = -1;
    public static final int DATAHOLDERINDEX_GETDEFAULT_OR_ADD = -2;
    public static final int DATAHOLDERINDEX_GETDEFAULT_OR_NULL = -3;

    /**
	 * selectionのwhere句。 既定ではSELECTIONフィールドの値。
	 *
	 * @return
	 */
	protected String getSelection(){
		// Looks up the field named SELECTION through OneData.getDefaultFieldValueForClass, passing
		// the runtime class.
		return (String) getDefaultFieldValue("SELECTION");
	}

	/**
	 * Null means no placeholders; a subclass that adds ? to getSelection must override this with
	 * matching arguments in order.
	 */
	protected String[] getSelectionArgs() {
		return null;
	}

	/**
	 * 表示順
	 *
	 * @return
	 */
	protected String getSortOrder() {
		return (String) getDefaultFieldValue("SORTORDER");
	}




	protected DataHolder(Class<T> dClass) {
		dataClass = dClass;
		data = new ArrayList<T>();
	} // protected DataHolder()



	/**
	 * コンテントプロバイダから全データを読み込む。
	 *
	 * @param contentResolver
	 * @throws InterruptedException
	 */
	protected void load(ContentResolver contentResolver) throws InterruptedException {
		// Clears first, so records added or flagged removed but not yet saved are lost on reload.
		clear();
		Cursor cursor = contentResolver.query(OneData.getContentUriForQuery(dataClass), OneData.getProjection(dataClass), getSelection(), getSelectionArgs(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Thread currentThread = Thread.currentThread();
				// ContactDataHolder instances skip this check and keep loading through an
				// interrupt.
				if (currentThread.isInterrupted() && !(this instanceof ContactDataHolder)) {
					cursor.close();
					throw (new InterruptedException());
				}
				try {
					// Needs an accessible no-argument constructor on dataClass. If it is missing
					// or the class is abstract, a RuntimeException is thrown after the cursor is
					// closed.
					T newData = dataClass.newInstance();
					// Each new record reads its own fields from the current cursor row and may run
					// further queries through the resolver.
					newData.query(contentResolver, cursor);
					data.add(newData);
				} catch (IllegalAccessException illegalAccessException) {
					cursor.close();
					throw (new RuntimeException(illegalAccessException));
				} catch (InstantiationException instantiationException) {
					cursor.close();
					throw (new RuntimeException(instantiationException));
				}
			}
			cursor.close();
		} // if(cursor != null)
		return;
	} // protected void load()

	/**
	 * 読み込んで先頭のデータを返す。 データが無ければnull。
	 *
	 * @param contentResolver
	 * @return
	 */
	protected T loadSingleData(ContentResolver contentResolver)
			throws InterruptedException {
		// Reloads the whole list and returns element 0. On an empty result getDataAtIndex(0)
		// throws, and the catch turns that into null.
		load(contentResolver);
		T data = null;
		try {
			data = getDataAtIndex(0);
		} catch (IndexOutOfBoundsException indexOutOfBoundsException) {
			// データが無い場合はnullを返す。
		}
		return (data);
	}

	/**
	 * 単一データのみのホルダーで、indexが-1,-2,-3の場合、取り除かれていないデータがあればそれを返す。
	 * 無ければ"-2"なら新規作成して追加、"-1"ならダミーを作成して返す。 "-3"ならnullを返す。
	 *
	 * @param index
	 * @return
	 */
	public T getDataAtIndex(int index) {
		// Sentinels are honoured only for OnlyOneData classes. Example: if only removed records
		// are held, -2 creates a record and stores it through addData, -1 returns a new record
		// without storing it, and -3 returns null.
		if (OnlyOneData.class.isAssignableFrom(dataClass)
				&& (index == DATAHOLDERINDEX_GETDEFAULT_OR_DUMMY
				|| index == DATAHOLDERINDEX_GETDEFAULT_OR_ADD
				|| index == DATAHOLDERINDEX_GETDEFAULT_OR_NULL)) {
			// 単一データのみ許可のデータホルダーで、必要とされているデータが単一のデータ
			T element = null;
			// リストに取り除かれていないデータがあれば最初のものを
			for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
				T data = iterator.next();
				// Removed records are skipped so a pending deletion is never handed back as the
				// current value.
				if (!data.isRemoved()) {
					element = data;
					break;
				}
			}
			if (element == null && index != DATAHOLDERINDEX_GETDEFAULT_OR_NULL) {
				try {
					element = dataClass.newInstance();
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				}
				if (index == DATAHOLDERINDEX_GETDEFAULT_OR_ADD) {
					addData(element);
				}
			}
			return (element);
		} else {
			// Plain index access; an out-of-range index throws IndexOutOfBoundsException, which
			// loadSingleData relies on.
			return (data.get(index));
		}
	}

	/**
	 * idが一致するデータを返す。 無ければnull。
	 *
	 * @param id
	 * @return
	 */
	public T getDataForId(String id) {
		for (T oneData : data) {
			// A null id matches nothing, and the first match wins if ids repeat.
			if (id != null && id.equals(oneData.getId())) {
				return (oneData);
			}
		}
		return (null);
	}

	public int getDataCount() {
		return (data.size());
	}

	/**
	 * コールすると、OneDataを所定の内容で追加する。 保存するときはsaveがコールされる。
	 *
	 * @param data
	 */
	public void addData(T data) {
		if(data == null){
			return;
		}
		// For OnlyOneData classes a second live record is refused with IndexOutOfBoundsException.
		// Removed records do not count, so replacing the record means calling removeData first.
		if (OnlyOneData.class.isAssignableFrom(dataClass)) {
			for (Iterator<T> iterator = this.data.iterator(); iterator
					.hasNext(); ) {
				if (!iterator.next().isRemoved()) {
					throw (new IndexOutOfBoundsException());
				}
			}
		}
		// Flags the record as added for the next save.
		data.setWhatUpdate(OneData.ONEDATAFLAG_ADDED);
		this.data.add(data);
	} // public void addData(T data)

	/**
	 * コールすると、OneDataを所定の内容で追加する。 保存するときはsaveがコールされる。
	 *
	 * @param data
	 */
	public void addOneData(OneData data) {
		// dataClass.cast throws ClassCastException for a record of another class.
		addData(dataClass.cast(data));
	}

	/**
	 * コールすると、OneDataを所定の内容で削除予定にする。
	 *
	 * @param data
	 */
	public void removeData(T data) {
		if (data == null) {
			return;
		}
		// Membership is by identity, not equals, so an equal copy of a held record is rejected
		// with NoSuchElementException.
		if (weakIndexOfData(data) == -1) {
			throw (new NoSuchElementException());
		}
		// Only flags the record; it stays in the list.
		data.setWhatUpdate(OneData.ONEDATAFLAG_REMOVED);
		return;
	} // public void removeData(T data)

	/**
	 * コールすると、OneDataを所定の内容で削除予定にする。
	 *
	 * @param data
	 */
	public void removeOneData(OneData data) {
		removeData(dataClass.cast(data));
	}

	protected void save(ContentResolver contentResolver) throws InterruptedException {
		// 保存後、idの無いデータはリストから除く。
		save(contentResolver, null, null);
		for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
			T oneData = iterator.next();
			if (oneData.getId() == null) {
				iterator.remove();
			}
		}
	} // protected void save(ContentResolver contentResolver)

	/**
	 * 各データを保存する。
	 *
	 * @param contentResolver
	 * @param operationList
	 * @param tabRawContactID
	 * @throws InterruptedException
	 */
	protected void save(ContentResolver contentResolver,
						ArrayList<ContentProviderOperation> operationList, String tabRawContactID)
			throws InterruptedException {
		// Every record is saved, including removed ones. The interrupt is checked after each
		// record, so records already written stay written; ContactDataHolder instances skip the
		// check.
		for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
			T oneData = iterator.next();

			oneData.save(contentResolver, operationList, tabRawContactID);
			if (Thread.currentThread().isInterrupted()
					&& (this instanceof ContactDataHolder) == false) {
				throw (new InterruptedException());
			}
		}
	}

	protected void save(ArrayList<ContentProviderOperation> operationList,
						String tabRawContactID) throws InterruptedException {
		// Same loop with a null resolver and the given operation list and raw contact id.
		save(null, operationList, tabRawContactID);
	}

	public void clear() {
		data.clear();
	}

	/**
	 * 各データの追加Operationを生成する
	 *
	 * @param operationList
	 * @param refContactBase
	 */
	protected void insert(
            ArrayList<ContentProviderOperation> operationList,
			Object refContactBase) {
		for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
			T oneData = iterator.next();
			if (operationList == null) {
				operationList = new ArrayList<ContentProviderOperation>();
			}
			insertSingleData(operationList, refContactBase, oneData);
		}
	} // protected void insert(ArrayList<ContentProviderOperation> operationList)

	/**
	 * コンテントプロバイダへのOperationを生成する
	 *
	 * @param operationList
	 * @param refContactBase
	 * @param data
	 */
	protected void insertSingleData(
            ArrayList<ContentProviderOperation> operationList,
			Object refContactBase, T data) {
		// Null entries and ReadOnlyOneData records produce no insert operation.
		if (data == null || ReadOnlyOneData.class.isInstance(data)) {
			return;
		}
		data.insert(operationList, refContactBase);
		return;
	} // protected void insertSingleData(ArrayList<ContentProviderOperation> operationList,T data)

	/**
	 * 各データの削除Operationを生成する
	 *
	 * @param operationList
	 */
	protected void delete(
            ArrayList<ContentProviderOperation> operationList) {
		for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
			T oneData = iterator.next();
			if (operationList == null) {
				operationList = new ArrayList<ContentProviderOperation>();
			}
			deleteSingleData(operationList, oneData);
		}
	} // protected void delete(ArrayList<ContentProviderOperation> operationList)

	/**
	 * コンテントプロバイダへのOperationを生成する
	 *
	 * @param operationList
	 * @param data
	 */
	protected void deleteSingleData(
            ArrayList<ContentProviderOperation> operationList,
			T data) {
		// Same read-only guard as insertSingleData, for deletes.
		if (data == null || ReadOnlyOneData.class.isInstance(data)) {
			return;
		}
		data.delete(operationList);
		return;
	} // protected void deleteSingleData(ArrayList<ContentProviderOperation> operationList,T data)

	/**
	 * 各データのdeleteLiteを呼ぶ
	 */
	protected void deleteLite() {
		for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
			T oneData = iterator.next();
			deleteLiteSingleData(oneData);
		}
	} // protected void deleteLite()

	/**
	 * 単一データのdeleteLiteを呼ぶ
	 *
	 * @param data
	 */
	protected void deleteLiteSingleData(T data) {
		// Same read-only guard, for deleteLite.
		if (data == null || ReadOnlyOneData.class.isInstance(data)) {
			return;
		}
		data.deleteLite();
		return;
	} // protected void deleteLiteSingleData(T data)

	/**
	 * 識別子を与えるために利用
	 *
	 * @param operationResultArray
	 */
	protected void setIdByContentProviderResult(
            ContentProviderResult[] operationResultArray) {
		// Each record takes its id from the batch results. Records still without an id are removed
		// through the iterator, which keeps the loop valid while the list shrinks.
		for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
			T oneData = iterator.next();
			oneData.setIdByContentProviderResult(operationResultArray);
			if (oneData.getId() == null) {
				iterator.remove();
			}
		}
	} // protected void setIdByContentProviderResult(ContentProviderResult[] operationResultArray)

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		toStringBuffer(stringBuffer);
		return (stringBuffer.toString());
	}

	void toStringBuffer(StringBuffer stringBuffer) {
		// Appends each record's text in list order.
		for (Iterator<T> iterator = data.iterator(); iterator.hasNext(); ) {
			T oneData = iterator.next();
			oneData.toStringBuffer(stringBuffer);
		}
	}

	/**
	 * 同一インスタンスのインデックスを返す。無ければ-1。
	 *
	 * @param searchedOneData
	 * @return
	 */
	protected int weakIndexOfData(T searchedOneData) {
		// Linear scan by reference; returns the first position, or -1.
		int returningIndex = -1;
		int size = data.size();
		for (int i = 0; i < size; i++) {
			if (data.get(i) == searchedOneData) {
				returningIndex = i;
				break;
			}
		}
		return (returningIndex);
	}

	/**
	 * 引数はフィールド名。このクラスの同名フィールドの既定値を取得する。
	 *
	 * @param fieldName
	 * @return
	 * @see OneData#getDefaultFieldValueForClass(Class, String)
	 */
	protected Object getDefaultFieldValue(String fieldName) {
		// Passes the runtime class rather than DataHolder, so the lookup targets the concrete
		// subclass.
		Class c = getClass();
		return (OneData.getDefaultFieldValueForClass(c, fieldName));
	}

	/**
	 * データクラスの同名フィールドの既定値を取得する。
	 *
	 * @param fieldName
	 * @return
	 * @see OneData#getDefaultFieldValueForClass(Class, String)
	 */
	protected Object getDefaultFieldValueOfDataClass(String fieldName) {
		// Same lookup against the record class instead of the holder class.
		return (OneData.getDefaultFieldValueForClass(dataClass, fieldName));
	}

} // public abstract class DataHolder<T extends OneData> implements ContactDataMarker
