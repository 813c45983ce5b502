/*
 * Maps UserTask fields to rows of IS_USER_TASKS and back: insert writes every column, update
 * rewrites the times and then the state and last error, delete drops a row by UUID, and load reads
 * all rows into new tasks. Each statement takes a Transaction from the ISInternal pool. On success
 * the Transaction is closed to hand the connection back; on failure Transaction.remove drops the
 * connection and the error is rethrown as an SQLException. Times are stored twice, as milliseconds
 * in BIGINT columns and as UTC timestamps, and load reads only the milliseconds.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.util.coder.IDataBinCoder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user tasks in the IS_USER_TASKS table of the ISInternal database.
 */
public class ScheduleDB
{
    /**
     * Built for the ISInternal database; update takes its UPDATE statement for the time columns
     * from it.
     */
    private static final DBType DB = new DBType("ISInternal");

    public static String dumpString()
    {
        // The column list comes from DBType.enumerateColumns, the same list insert writes, and
        // load reads these columns by name.
        return "SELECT " + DBType.enumerateColumns() + " FROM IS_USER_TASKS";
    }

    static void insert(UserTask t) throws SQLException
    {
        // The parameter indexes below must follow the column order of DBType.enumerateColumns; a
        // change there shifts every setX call.
        Transaction tx = new Transaction("INSERT INTO IS_USER_TASKS (" + DBType.enumerateColumns() + ") VALUES ("
                + DBType.enumerateValues() + ")");
        try
        {
            PreparedStatement ps = tx.getStatement();
            ps.setString(1, t.uuid);
            ps.setString(2, t.description);
            ps.setString(3, t.service);
            // Columns 4, 17, 18 and 23 are always written as NULL, and columns 20 and 21 as 0.
            ps.setString(4, null);
            ps.setString(5, t.runAsUser);
            ps.setString(6, t.runFromEnd ? "Y" : "N");
            ps.setString(7, t.taskType);
            ps.setLong(8, t.startTime);
            ps.setLong(9, t.endTime);
            ps.setLong(10, t.interval);
            // The masks are stored as decimal strings; load parses them back with
            // Integer.parseInt, and the minute mask with Long.parseLong.
            ps.setString(11, String.valueOf(t.monthMask));
            ps.setString(12, String.valueOf(t.dayOfWeekMask));
            ps.setString(13, String.valueOf(t.dayOfMonthMask));
            ps.setString(14, String.valueOf(t.hourMask));
            ps.setString(15, String.valueOf(t.minuteMask));
            ps.setString(16, t.state);
            ps.setString(17, null);
            ps.setString(18, null);
            ps.setLong(19, t.nextRun);
            ps.setInt(20, 0);
            ps.setInt(21, 0);
            ps.setString(22, t.lastError);
            ps.setString(23, null);
            // Inputs are serialized with IDataBinCoder; null inputs stay NULL, and load turns them
            // back into null.
            ps.setBytes(24, t.inputs == null ? null : new IDataBinCoder().encodeToBytes(t.inputs));
            ps.setString(25, "N");
            ps.setString(26, "N");
            setTime(ps, 27, t.startTime);
            setTime(ps, 28, t.endTime);
            setTime(ps, 29, t.nextRun);
            tx.executeUpdate();
            tx.close();
        }
        catch (Exception e)
        {
            Transaction.remove(tx);
            // Any non-SQL failure, such as one from encoding the inputs, is wrapped so that
            // callers only handle SQLException.
            throw e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
        }
    }

    /** Saves the times, the state and the last error of a task. */
    static void update(UserTask t) throws SQLException
    {
        // The times and the state are written by two separate statements, each on its own
        // connection; the second runs only after the first has succeeded.
        Transaction tx = new Transaction(DB.getUpdateTimes());
        try
        {
            PreparedStatement ps = tx.getStatement();
            ps.setLong(1, t.startTime);
            ps.setLong(2, t.endTime);
            ps.setLong(3, t.nextRun);
            setTime(ps, 4, t.startTime);
            setTime(ps, 5, t.endTime);
            setTime(ps, 6, t.nextRun);
            // The UUID comes last because it fills the WHERE clause.
            ps.setString(7, t.uuid);
            tx.executeUpdate();
            tx.close();
        }
        catch (SQLException e)
        {
            Transaction.remove(tx);
            throw e;
        }
        run("UPDATE IS_USER_TASKS SET STATE=?, LASTERROR=? WHERE UUID=?", t.state, t.lastError, t.uuid);
    }

    /**
     * A time of 0 (none, as for a task without end) is saved as NULL: a TIMESTAMP of some databases
     * starts after 1970-01-01 00:00:00 UTC. The times are read from the BIGINT columns.
     */
    private static void setTime(PreparedStatement ps, int column, long time) throws SQLException
    {
        if (time == 0)
            ps.setNull(column, java.sql.Types.TIMESTAMP);
        else
            Util.setUTCTimestamp(ps, column, time);
    }

    static void delete(String uuid) throws SQLException
    {
        run("DELETE FROM IS_USER_TASKS WHERE UUID=?", uuid);
    }

    /** Runs one statement with its parameters. */
    private static void run(String sql, Object... params) throws SQLException
    {
        Transaction tx = new Transaction(sql);
        try
        {
            PreparedStatement ps = tx.getStatement();
            for (int i = 0; i < params.length; i++)
            {
                // A null parameter is bound with setNull as VARCHAR, e.g. a null LASTERROR after a
                // successful run.
                if (params[i] == null)
                    ps.setNull(i + 1, java.sql.Types.VARCHAR);
                else
                    ps.setObject(i + 1, params[i]);
            }
            tx.executeUpdate();
            tx.close();
        }
        catch (SQLException e)
        {
            Transaction.remove(tx);
            throw e;
        }
    }

    static List<UserTask> load() throws Exception
    {
        List<UserTask> tasks = new ArrayList<UserTask>();
        QueryTransaction tx = new QueryTransaction(dumpString());
        try
        {
            ResultSet rs = tx.execute();
            while (rs.next())
            {
                byte[] inputs = rs.getBytes("INPUTS");
                UserTask t = new UserTask(rs.getString("SERVICE"), rs.getString("RUNASUSER"),
                        inputs == null ? null : new IDataBinCoder().decodeFromBytes(inputs));
                t.uuid = rs.getString("UUID");
                t.description = rs.getString("DESCRIPTION");
                t.runFromEnd = "Y".equals(rs.getString("RUNFROMEND"));
                t.taskType = rs.getString("TASKTYPE");
                t.startTime = rs.getLong("STARTTIME");
                t.endTime = rs.getLong("ENDTIME");
                t.interval = rs.getLong("TIMEINTERVAL");
                // A NULL or non-numeric mask column makes parseInt throw, which ends the whole
                // load instead of skipping the row.
                t.monthMask = Integer.parseInt(rs.getString("MONTHMASK"));
                t.dayOfWeekMask = Integer.parseInt(rs.getString("DAYOFWEEKMASK"));
                t.dayOfMonthMask = Integer.parseInt(rs.getString("DAYOFMONTHMASK"));
                t.hourMask = Integer.parseInt(rs.getString("HOURMASK"));
                t.minuteMask = Long.parseLong(rs.getString("MINUTEMASK"));
                t.state = rs.getString("STATE");
                t.nextRun = rs.getLong("NEXTRUN");
                t.lastError = rs.getString("LASTERROR");
                tasks.add(t);
            }
            // The transaction is closed only after all rows are read; on any error its connection
            // is dropped instead and the error is rethrown.
            tx.close();
        }
        catch (Exception e)
        {
            Transaction.remove(tx);
            throw e;
        }
        return tasks;
    }
}
