/*
 * Extends the prepared-statement wrapper with the JDBC 4.2 methods: a traced executeLargeUpdate
 * and two SQLType setObject overloads that record bound values through BpmBase.setPstmtParam.
 * Tracing follows the same start, driver call, then success-or-exception sequence as the plain
 * statement wrapper, with hook failures logged and swallowed.
 */
package com.zentenia.bpmagent.jdbc.src;

import com.zentenia.bpmagent.BpmBase;
import com.zentenia.suji.SujiMainBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLType;

public class BpmV8PStatementWrapper extends BpmPStatementWrapper implements PreparedStatement {
	protected final PreparedStatement orgObject;
	private final BpmBase bpm = BpmBase.instance;

	public BpmV8PStatementWrapper(PreparedStatement pstmt) {
		super(pstmt);
		this.orgObject = pstmt;
	}

	@Override
	public long executeLargeUpdate() throws SQLException {
		Object tracedObj = null;

		try {
			tracedObj = bpm.stmtExecuteUpdate(orgObject, null);
		} catch (Throwable t) {
			SujiMainBase.error(t);
		}

		try {
			long rtn = orgObject.executeLargeUpdate();
			try {
				bpm.stmtExecuted(tracedObj, null, false);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
			return rtn;
		} catch (SQLException e) {
			bpm.stmtExecutedByException(tracedObj, e);
			throw e;
		} catch (Throwable t) {
			bpm.stmtExecutedByException(tracedObj, t);
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		try {
			// The driver binds first, so setPstmtParam records the index and value only after the
			// driver accepted them; the SQL type goes only to the driver.
			orgObject.setObject(parameterIndex, x, targetSqlType);

			try {
				bpm.setPstmtParam(orgObject, parameterIndex, x);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		try {
			// Same order as above; neither the SQL type nor scaleOrLength reaches setPstmtParam.
			orgObject.setObject(parameterIndex, x, targetSqlType, scaleOrLength);

			try {
				bpm.setPstmtParam(orgObject, parameterIndex, x);
			} catch (Throwable t) {
				SujiMainBase.error(t);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Throwable t) {
			throw new SQLException(t.getMessage(), t);
		}
	}
}
