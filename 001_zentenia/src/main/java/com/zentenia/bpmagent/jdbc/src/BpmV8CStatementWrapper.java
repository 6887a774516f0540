/*
 * Extends the callable-statement wrapper with the two named-parameter setObject overloads that
 * take an SQLType, both passed straight to the driver with no tracing hook.
 */
package com.zentenia.bpmagent.jdbc.src;

import com.zentenia.bpmagent.BpmBase;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.SQLType;

public class BpmV8CStatementWrapper extends BpmCStatementWrapper implements CallableStatement {
	protected final CallableStatement orgObject;
	private final BpmBase bpm = BpmBase.instance;

	public BpmV8CStatementWrapper(CallableStatement cstmt) {
		super(cstmt);
		// Kept as CallableStatement here so the added overloads can call it without a cast.
		this.orgObject = cstmt;
	}

	@Override
	public void setObject(String parameterName, Object x, SQLType targetSqlType) throws SQLException {
		orgObject.setObject(parameterName, x, targetSqlType);
	}

	@Override
	public void setObject(String parameterName, Object x, SQLType targetSqlType, int scaleOrLength)
			throws SQLException {
		orgObject.setObject(parameterName, x, targetSqlType, scaleOrLength);
	}
}
