/*
 * Holds OneGroup records for one account. Loads are filtered to non-deleted groups of that
 * account, and newly added groups are stamped with the account. getGroupForId finds a group by
 * group id or, when that is null, by system id.
 */
package jp.co.fenvatro.android.phonebook;

import android.content.ContentResolver;

/**
 * グループデータ。OneGroupのArrayList。 + いくらかの付加情報。デフォルトのaccount情報などが挙げられる。
 * 
 */
@SuppressWarnings("serial")
public class GroupsHolder extends DataHolder<OneGroup> {
	/**
	 * アカウントタイプ
	 */
	protected String accountType = null;

	/**
	 * アカウント名
	 */
	protected String accountName = null;

	protected static final String SELECTION = "deleted=0";


    @Override
	protected String getSelection()
	{
		String aSelection = SELECTION;
		if (accountType != null && accountName != null) {
			// Same convention as ContactsHolder: a single space in both fields selects null or
			// single-space account columns, binding the two spaces as arguments.
			if (" ".equals(accountType) && " ".equals(accountName)) {
				// Nullの表現。
				aSelection += " AND (account_type IS NULL OR account_type=?)";
				aSelection += " AND (account_name IS NULL OR account_name=?)";
			} else {
				aSelection += " AND account_type=?";
				aSelection += " AND account_name=?";
			}
		}
		return aSelection;
	}

    @Override
	protected String[] getSelectionArgs()
	{
		// Two arguments, type then name, matching the placeholders that getSelection adds only in
		// the same case.
		if (accountType != null && accountName != null) {
			return (new String[]{accountType, accountName});
		}
		return (null);
	}

	public GroupsHolder() {
		super(OneGroup.class);
	}

	/**
	 * 検索
	 * @param groupId group_id
	 * @param systemId system_id
	 */
	public OneGroup getGroupForId(String groupId, String systemId)
	{
		// groupId takes precedence. When it is non-null, systemId is ignored even if no group
		// matches, and null is returned.
		if(groupId != null){
			return(getDataForId(groupId));
		}else if(systemId != null){
			// Linear search where the first match wins; groups flagged removed are still
			// considered.
			for(OneGroup oneGroup : data){
				if(systemId.equals(oneGroup.getSystemId())){
					return(oneGroup);
				}
			}
		}
		return(null);
	}
	

	// アカウントタイプとデフォルトのアカウント名を設定します。
	// addData()で追加されたデータに、データ自体にアカウントタイプとアカウント名が入っていない場合、その値を設定する仕組みを持ちます。
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountType() {
		return (accountType);
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountName() {
		return (accountName);
	}

    @Override
	public void addData(OneGroup data) {
		// 追加したgroupデータにデフォルトのaccountType,accountNameを入れる。
		super.addData(data);
		// Account defaults fill in only when the group has neither field set.
		if (accountType != null && accountName != null && data != null && data.getAccountType() == null && data.getAccountName() == null) {
			data.setAccountType(accountType);
			data.setAccountName(accountName);
		}
	}
    

    @Override
	public void load(ContentResolver contentResolver) throws InterruptedException {
		// Makes load and save public; the behaviour is DataHolder's.
		super.load(contentResolver);
	}

    @Override
	public void save(ContentResolver contentResolver) throws InterruptedException {
		super.save(contentResolver);
	}
	
}
