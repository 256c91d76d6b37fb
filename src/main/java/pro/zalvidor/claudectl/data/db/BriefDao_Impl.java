package pro.zalvidor.claudectl.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * A Room-backed implementation of BriefDao over the briefs and brief_drafts tables. Writes run
 * inside explicit transactions through CoroutinesRoom. Reads map each row to an entity column by
 * column, keeping SQL NULL as null for nullable fields.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BriefDao_Impl implements BriefDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BriefEntity> __insertionAdapterOfBriefEntity;

  private final EntityInsertionAdapter<BriefDraftEntity> __insertionAdapterOfBriefDraftEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDraft;

  // The two insertion adapters and the two delete statements are created once per DAO and tied to
  // this database. Each compiles its SQL on first use and then reuses the compiled statement
  // across calls.
  public BriefDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBriefEntity = new EntityInsertionAdapter<BriefEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE means a row that collides with an existing key or unique constraint is
        // deleted, and this one is written in its place. A duplicate therefore never makes the
        // save fail, but nothing from the old row survives. The column order here sets the bind
        // indices below, so adding or moving a column means renumbering every bind call.
        return "INSERT OR REPLACE INTO `briefs` (`agentId`,`profileId`,`workspaceId`,`workspaceName`,`goal`,`boundaries`,`doneCriteria`,`finalAction`,`budgetMinutes`,`budgetContextPercent`,`budgetLimitPercent`,`skipPlan`,`phase`,`grantedRules`,`planJson`,`interpreter`,`startedAt`,`executionStartedAt`,`eventsSeen`,`allowed`,`denied`,`asked`,`lastTool`,`lastArgument`,`stopMessage`,`lastStopAt`,`exhaustion`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Indices are 1-based and follow the column list in createQuery exactly. Non-null fields are
      // bound directly. Nullable ones are checked first, because bindString and bindLong take no
      // null. bindNull stores SQL NULL, so the read side can give back null rather than an empty
      // string or 0.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BriefEntity entity) {
        statement.bindString(1, entity.getAgentId());
        statement.bindString(2, entity.getProfileId());
        statement.bindString(3, entity.getWorkspaceId());
        statement.bindString(4, entity.getWorkspaceName());
        statement.bindString(5, entity.getGoal());
        statement.bindString(6, entity.getBoundaries());
        statement.bindString(7, entity.getDoneCriteria());
        statement.bindString(8, entity.getFinalAction());
        // budgetMinutes is an Integer. When present, it is unboxed and widened to long for
        // binding. When absent, the column stays NULL rather than 0, so "no budget" and a budget
        // of zero stay distinct when read back.
        if (entity.getBudgetMinutes() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBudgetMinutes());
        }
        if (entity.getBudgetContextPercent() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getBudgetContextPercent());
        }
        if (entity.getBudgetLimitPercent() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getBudgetLimitPercent());
        }
        // SQLite has no boolean column type, so the flag is stored as 1 for true and 0 for false.
        final int _tmp = entity.getSkipPlan() ? 1 : 0;
        statement.bindLong(12, _tmp);
        statement.bindString(13, entity.getPhase());
        statement.bindString(14, entity.getGrantedRules());
        if (entity.getPlanJson() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getPlanJson());
        }
        if (entity.getInterpreter() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getInterpreter());
        }
        // startedAt and updatedAt are primitive longs and are always bound. Only
        // executionStartedAt among the timestamps may be NULL.
        statement.bindLong(17, entity.getStartedAt());
        if (entity.getExecutionStartedAt() == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, entity.getExecutionStartedAt());
        }
        statement.bindLong(19, entity.getEventsSeen());
        statement.bindLong(20, entity.getAllowed());
        statement.bindLong(21, entity.getDenied());
        statement.bindLong(22, entity.getAsked());
        if (entity.getLastTool() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getLastTool());
        }
        if (entity.getLastArgument() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getLastArgument());
        }
        if (entity.getStopMessage() == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.getStopMessage());
        }
        if (entity.getLastStopAt() == null) {
          statement.bindNull(26);
        } else {
          // lastStopAt is bound as text, unlike startedAt and updatedAt, which are bound as
          // numbers. The read paths must keep using getString for it.
          statement.bindString(26, entity.getLastStopAt());
        }
        if (entity.getExhaustion() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getExhaustion());
        }
        statement.bindLong(28, entity.getUpdatedAt());
      }
    };
    this.__insertionAdapterOfBriefDraftEntity = new EntityInsertionAdapter<BriefDraftEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The same replace rule applies to drafts. A draft that collides on a key or unique
        // constraint is overwritten whole, and the column list fixes the bind indices below.
        return "INSERT OR REPLACE INTO `brief_drafts` (`workspaceId`,`goal`,`boundaries`,`doneCriteria`,`finalAction`,`budgetMinutes`,`budgetContextPercent`,`budgetLimitPercent`,`skipPlan`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BriefDraftEntity entity) {
        // Draft indices are 1-based and follow the brief_drafts column list. The three budget
        // fields are nullable and take bindNull when absent.
        statement.bindString(1, entity.getWorkspaceId());
        statement.bindString(2, entity.getGoal());
        statement.bindString(3, entity.getBoundaries());
        statement.bindString(4, entity.getDoneCriteria());
        statement.bindString(5, entity.getFinalAction());
        if (entity.getBudgetMinutes() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getBudgetMinutes());
        }
        if (entity.getBudgetContextPercent() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getBudgetContextPercent());
        }
        if (entity.getBudgetLimitPercent() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getBudgetLimitPercent());
        }
        // Stored as 1 or 0, the same as skipPlan in the briefs table.
        final int _tmp = entity.getSkipPlan() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindLong(10, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Parameter 1 is the agentId. The compiled statement is shared across calls, and each call
        // binds it again.
        final String _query = "DELETE FROM briefs WHERE agentId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDraft = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Parameter 1 is the workspaceId. The compiled statement is shared across calls, and each
        // call binds it again.
        final String _query = "DELETE FROM brief_drafts WHERE workspaceId = ?";
        return _query;
      }
    };
  }

  // Writes the whole brief in one transaction, replacing any row it collides with. The caller
  // suspends until the write finishes.
  @Override
  public Object upsert(final BriefEntity brief, final Continuation<? super Unit> $completion) {
    // The true flag marks this as a transactional write for Room's coroutine dispatch. The caller
    // suspends until the row is committed or the insert fails.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Even a single insert gets an explicit transaction. If insert throws,
        // setTransactionSuccessful is skipped, and endTransaction then rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBriefEntity.insert(brief);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Saves a draft in one transaction, replacing any draft it collides with. The caller suspends
  // until the write finishes.
  @Override
  public Object saveDraft(final BriefDraftEntity draft, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, the transaction is never marked successful, and endTransaction
        // rolls it back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfBriefDraftEntity.insert(draft);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every brief whose agentId matches, inside a transaction. A missing agentId changes
  // nothing.
  @Override
  public Object delete(final String agentId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement. The outer finally returns it through
        // release even when the delete or the transaction throws. Parameter 1 is bound again on
        // every call, so no agentId carries over from an earlier delete.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, agentId);
        try {
          __db.beginTransaction();
          try {
            // The count of affected rows is discarded. Deleting an agentId that has no row is a
            // silent no-op, not an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the draft rows for the given workspaceId inside a transaction. A missing workspaceId
  // changes nothing.
  @Override
  public Object deleteDraft(final String workspaceId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired here and always released in the outer finally, even if
        // the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDraft.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, workspaceId);
        try {
          __db.beginTransaction();
          try {
            // The row count is ignored, so callers cannot tell whether a draft existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteDraft.release(_stmt);
        }
      }
    }, $completion);
  }

  // Emits all briefs, newest updatedAt first, and emits again after each change to the briefs
  // table.
  @Override
  public Flow<List<BriefEntity>> observeAll() {
    // Newest first by updatedAt. Rows with equal updatedAt come out in no defined order.
    final String _sql = "SELECT * FROM briefs ORDER BY updatedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room runs the query again whenever it marks the briefs table as changed, and emits a fresh
    // list each time. The false flag means the read does not open its own transaction. Only briefs
    // is listed, so writes to brief_drafts never wake this flow.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"briefs"}, new Callable<List<BriefEntity>>() {
      @Override
      @NonNull
      public List<BriefEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up once, before any row is read. getColumnIndexOrThrow
          // throws if the result lacks a named column, so a mismatch between table and entity
          // fails at the first query instead of yielding wrong values.
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
          final int _cursorIndexOfWorkspaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceId");
          final int _cursorIndexOfWorkspaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceName");
          final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
          final int _cursorIndexOfBoundaries = CursorUtil.getColumnIndexOrThrow(_cursor, "boundaries");
          final int _cursorIndexOfDoneCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "doneCriteria");
          final int _cursorIndexOfFinalAction = CursorUtil.getColumnIndexOrThrow(_cursor, "finalAction");
          final int _cursorIndexOfBudgetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetMinutes");
          final int _cursorIndexOfBudgetContextPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetContextPercent");
          final int _cursorIndexOfBudgetLimitPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetLimitPercent");
          final int _cursorIndexOfSkipPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "skipPlan");
          final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
          final int _cursorIndexOfGrantedRules = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedRules");
          final int _cursorIndexOfPlanJson = CursorUtil.getColumnIndexOrThrow(_cursor, "planJson");
          final int _cursorIndexOfInterpreter = CursorUtil.getColumnIndexOrThrow(_cursor, "interpreter");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfExecutionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "executionStartedAt");
          final int _cursorIndexOfEventsSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsSeen");
          final int _cursorIndexOfAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed");
          final int _cursorIndexOfDenied = CursorUtil.getColumnIndexOrThrow(_cursor, "denied");
          final int _cursorIndexOfAsked = CursorUtil.getColumnIndexOrThrow(_cursor, "asked");
          final int _cursorIndexOfLastTool = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTool");
          final int _cursorIndexOfLastArgument = CursorUtil.getColumnIndexOrThrow(_cursor, "lastArgument");
          final int _cursorIndexOfStopMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMessage");
          final int _cursorIndexOfLastStopAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStopAt");
          final int _cursorIndexOfExhaustion = CursorUtil.getColumnIndexOrThrow(_cursor, "exhaustion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is presized to the row count. With no rows the result is an empty list, never
          // null.
          final List<BriefEntity> _result = new ArrayList<BriefEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BriefEntity _item;
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final String _tmpProfileId;
            _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
            final String _tmpWorkspaceId;
            _tmpWorkspaceId = _cursor.getString(_cursorIndexOfWorkspaceId);
            final String _tmpWorkspaceName;
            _tmpWorkspaceName = _cursor.getString(_cursorIndexOfWorkspaceName);
            final String _tmpGoal;
            _tmpGoal = _cursor.getString(_cursorIndexOfGoal);
            final String _tmpBoundaries;
            _tmpBoundaries = _cursor.getString(_cursorIndexOfBoundaries);
            final String _tmpDoneCriteria;
            _tmpDoneCriteria = _cursor.getString(_cursorIndexOfDoneCriteria);
            final String _tmpFinalAction;
            _tmpFinalAction = _cursor.getString(_cursorIndexOfFinalAction);
            final Integer _tmpBudgetMinutes;
            // A NULL column becomes a null Integer. getInt alone would return 0 and erase the
            // difference between "unset" and zero. Values written by the insert adapter come from
            // an Integer, so they always fit in an int.
            if (_cursor.isNull(_cursorIndexOfBudgetMinutes)) {
              _tmpBudgetMinutes = null;
            } else {
              _tmpBudgetMinutes = _cursor.getInt(_cursorIndexOfBudgetMinutes);
            }
            final Integer _tmpBudgetContextPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetContextPercent)) {
              _tmpBudgetContextPercent = null;
            } else {
              _tmpBudgetContextPercent = _cursor.getInt(_cursorIndexOfBudgetContextPercent);
            }
            final Integer _tmpBudgetLimitPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetLimitPercent)) {
              _tmpBudgetLimitPercent = null;
            } else {
              _tmpBudgetLimitPercent = _cursor.getInt(_cursorIndexOfBudgetLimitPercent);
            }
            final boolean _tmpSkipPlan;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSkipPlan);
            // Any nonzero stored value reads as true. The insert adapters only ever write 1 or 0.
            _tmpSkipPlan = _tmp != 0;
            final String _tmpPhase;
            _tmpPhase = _cursor.getString(_cursorIndexOfPhase);
            final String _tmpGrantedRules;
            _tmpGrantedRules = _cursor.getString(_cursorIndexOfGrantedRules);
            final String _tmpPlanJson;
            if (_cursor.isNull(_cursorIndexOfPlanJson)) {
              _tmpPlanJson = null;
            } else {
              _tmpPlanJson = _cursor.getString(_cursorIndexOfPlanJson);
            }
            final String _tmpInterpreter;
            if (_cursor.isNull(_cursorIndexOfInterpreter)) {
              _tmpInterpreter = null;
            } else {
              _tmpInterpreter = _cursor.getString(_cursorIndexOfInterpreter);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            // executionStartedAt is a nullable Long. startedAt above is read as a plain long with
            // no null check.
            final Long _tmpExecutionStartedAt;
            if (_cursor.isNull(_cursorIndexOfExecutionStartedAt)) {
              _tmpExecutionStartedAt = null;
            } else {
              _tmpExecutionStartedAt = _cursor.getLong(_cursorIndexOfExecutionStartedAt);
            }
            final int _tmpEventsSeen;
            _tmpEventsSeen = _cursor.getInt(_cursorIndexOfEventsSeen);
            final int _tmpAllowed;
            _tmpAllowed = _cursor.getInt(_cursorIndexOfAllowed);
            final int _tmpDenied;
            _tmpDenied = _cursor.getInt(_cursorIndexOfDenied);
            final int _tmpAsked;
            _tmpAsked = _cursor.getInt(_cursorIndexOfAsked);
            final String _tmpLastTool;
            if (_cursor.isNull(_cursorIndexOfLastTool)) {
              _tmpLastTool = null;
            } else {
              _tmpLastTool = _cursor.getString(_cursorIndexOfLastTool);
            }
            final String _tmpLastArgument;
            if (_cursor.isNull(_cursorIndexOfLastArgument)) {
              _tmpLastArgument = null;
            } else {
              _tmpLastArgument = _cursor.getString(_cursorIndexOfLastArgument);
            }
            final String _tmpStopMessage;
            if (_cursor.isNull(_cursorIndexOfStopMessage)) {
              _tmpStopMessage = null;
            } else {
              _tmpStopMessage = _cursor.getString(_cursorIndexOfStopMessage);
            }
            final String _tmpLastStopAt;
            if (_cursor.isNull(_cursorIndexOfLastStopAt)) {
              _tmpLastStopAt = null;
            } else {
              _tmpLastStopAt = _cursor.getString(_cursorIndexOfLastStopAt);
            }
            final String _tmpExhaustion;
            if (_cursor.isNull(_cursorIndexOfExhaustion)) {
              _tmpExhaustion = null;
            } else {
              _tmpExhaustion = _cursor.getString(_cursorIndexOfExhaustion);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Arguments must follow the BriefEntity constructor's parameter order, which here
            // matches the INSERT column list one for one. Reordering either side silently swaps
            // same-typed fields.
            _item = new BriefEntity(_tmpAgentId,_tmpProfileId,_tmpWorkspaceId,_tmpWorkspaceName,_tmpGoal,_tmpBoundaries,_tmpDoneCriteria,_tmpFinalAction,_tmpBudgetMinutes,_tmpBudgetContextPercent,_tmpBudgetLimitPercent,_tmpSkipPlan,_tmpPhase,_tmpGrantedRules,_tmpPlanJson,_tmpInterpreter,_tmpStartedAt,_tmpExecutionStartedAt,_tmpEventsSeen,_tmpAllowed,_tmpDenied,_tmpAsked,_tmpLastTool,_tmpLastArgument,_tmpStopMessage,_tmpLastStopAt,_tmpExhaustion,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The flow runs this callable again every time the briefs table changes, and each run reuses
      // the same bound statement. So the statement cannot be released after one run. It goes back
      // to the pool only when the callable itself is reclaimed.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // A one-shot read of every brief, in no guaranteed order. It returns an empty list when the
  // table is empty.
  @Override
  public Object all(final Continuation<? super List<BriefEntity>> $completion) {
    // There is no ORDER BY, so rows come back in whatever order SQLite yields. Callers must not
    // rely on that order.
    final String _sql = "SELECT * FROM briefs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine abort a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BriefEntity>>() {
      @Override
      @NonNull
      public List<BriefEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
          final int _cursorIndexOfWorkspaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceId");
          final int _cursorIndexOfWorkspaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceName");
          final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
          final int _cursorIndexOfBoundaries = CursorUtil.getColumnIndexOrThrow(_cursor, "boundaries");
          final int _cursorIndexOfDoneCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "doneCriteria");
          final int _cursorIndexOfFinalAction = CursorUtil.getColumnIndexOrThrow(_cursor, "finalAction");
          final int _cursorIndexOfBudgetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetMinutes");
          final int _cursorIndexOfBudgetContextPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetContextPercent");
          final int _cursorIndexOfBudgetLimitPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetLimitPercent");
          final int _cursorIndexOfSkipPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "skipPlan");
          final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
          final int _cursorIndexOfGrantedRules = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedRules");
          final int _cursorIndexOfPlanJson = CursorUtil.getColumnIndexOrThrow(_cursor, "planJson");
          final int _cursorIndexOfInterpreter = CursorUtil.getColumnIndexOrThrow(_cursor, "interpreter");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfExecutionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "executionStartedAt");
          final int _cursorIndexOfEventsSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsSeen");
          final int _cursorIndexOfAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed");
          final int _cursorIndexOfDenied = CursorUtil.getColumnIndexOrThrow(_cursor, "denied");
          final int _cursorIndexOfAsked = CursorUtil.getColumnIndexOrThrow(_cursor, "asked");
          final int _cursorIndexOfLastTool = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTool");
          final int _cursorIndexOfLastArgument = CursorUtil.getColumnIndexOrThrow(_cursor, "lastArgument");
          final int _cursorIndexOfStopMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMessage");
          final int _cursorIndexOfLastStopAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStopAt");
          final int _cursorIndexOfExhaustion = CursorUtil.getColumnIndexOrThrow(_cursor, "exhaustion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<BriefEntity> _result = new ArrayList<BriefEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BriefEntity _item;
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final String _tmpProfileId;
            _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
            final String _tmpWorkspaceId;
            _tmpWorkspaceId = _cursor.getString(_cursorIndexOfWorkspaceId);
            final String _tmpWorkspaceName;
            _tmpWorkspaceName = _cursor.getString(_cursorIndexOfWorkspaceName);
            final String _tmpGoal;
            _tmpGoal = _cursor.getString(_cursorIndexOfGoal);
            final String _tmpBoundaries;
            _tmpBoundaries = _cursor.getString(_cursorIndexOfBoundaries);
            final String _tmpDoneCriteria;
            _tmpDoneCriteria = _cursor.getString(_cursorIndexOfDoneCriteria);
            final String _tmpFinalAction;
            _tmpFinalAction = _cursor.getString(_cursorIndexOfFinalAction);
            final Integer _tmpBudgetMinutes;
            if (_cursor.isNull(_cursorIndexOfBudgetMinutes)) {
              _tmpBudgetMinutes = null;
            } else {
              _tmpBudgetMinutes = _cursor.getInt(_cursorIndexOfBudgetMinutes);
            }
            final Integer _tmpBudgetContextPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetContextPercent)) {
              _tmpBudgetContextPercent = null;
            } else {
              _tmpBudgetContextPercent = _cursor.getInt(_cursorIndexOfBudgetContextPercent);
            }
            final Integer _tmpBudgetLimitPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetLimitPercent)) {
              _tmpBudgetLimitPercent = null;
            } else {
              _tmpBudgetLimitPercent = _cursor.getInt(_cursorIndexOfBudgetLimitPercent);
            }
            final boolean _tmpSkipPlan;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSkipPlan);
            _tmpSkipPlan = _tmp != 0;
            final String _tmpPhase;
            _tmpPhase = _cursor.getString(_cursorIndexOfPhase);
            final String _tmpGrantedRules;
            _tmpGrantedRules = _cursor.getString(_cursorIndexOfGrantedRules);
            final String _tmpPlanJson;
            if (_cursor.isNull(_cursorIndexOfPlanJson)) {
              _tmpPlanJson = null;
            } else {
              _tmpPlanJson = _cursor.getString(_cursorIndexOfPlanJson);
            }
            final String _tmpInterpreter;
            if (_cursor.isNull(_cursorIndexOfInterpreter)) {
              _tmpInterpreter = null;
            } else {
              _tmpInterpreter = _cursor.getString(_cursorIndexOfInterpreter);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpExecutionStartedAt;
            if (_cursor.isNull(_cursorIndexOfExecutionStartedAt)) {
              _tmpExecutionStartedAt = null;
            } else {
              _tmpExecutionStartedAt = _cursor.getLong(_cursorIndexOfExecutionStartedAt);
            }
            final int _tmpEventsSeen;
            _tmpEventsSeen = _cursor.getInt(_cursorIndexOfEventsSeen);
            final int _tmpAllowed;
            _tmpAllowed = _cursor.getInt(_cursorIndexOfAllowed);
            final int _tmpDenied;
            _tmpDenied = _cursor.getInt(_cursorIndexOfDenied);
            final int _tmpAsked;
            _tmpAsked = _cursor.getInt(_cursorIndexOfAsked);
            final String _tmpLastTool;
            if (_cursor.isNull(_cursorIndexOfLastTool)) {
              _tmpLastTool = null;
            } else {
              _tmpLastTool = _cursor.getString(_cursorIndexOfLastTool);
            }
            final String _tmpLastArgument;
            if (_cursor.isNull(_cursorIndexOfLastArgument)) {
              _tmpLastArgument = null;
            } else {
              _tmpLastArgument = _cursor.getString(_cursorIndexOfLastArgument);
            }
            final String _tmpStopMessage;
            if (_cursor.isNull(_cursorIndexOfStopMessage)) {
              _tmpStopMessage = null;
            } else {
              _tmpStopMessage = _cursor.getString(_cursorIndexOfStopMessage);
            }
            final String _tmpLastStopAt;
            if (_cursor.isNull(_cursorIndexOfLastStopAt)) {
              _tmpLastStopAt = null;
            } else {
              _tmpLastStopAt = _cursor.getString(_cursorIndexOfLastStopAt);
            }
            final String _tmpExhaustion;
            if (_cursor.isNull(_cursorIndexOfExhaustion)) {
              _tmpExhaustion = null;
            } else {
              _tmpExhaustion = _cursor.getString(_cursorIndexOfExhaustion);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new BriefEntity(_tmpAgentId,_tmpProfileId,_tmpWorkspaceId,_tmpWorkspaceName,_tmpGoal,_tmpBoundaries,_tmpDoneCriteria,_tmpFinalAction,_tmpBudgetMinutes,_tmpBudgetContextPercent,_tmpBudgetLimitPercent,_tmpSkipPlan,_tmpPhase,_tmpGrantedRules,_tmpPlanJson,_tmpInterpreter,_tmpStartedAt,_tmpExecutionStartedAt,_tmpEventsSeen,_tmpAllowed,_tmpDenied,_tmpAsked,_tmpLastTool,_tmpLastArgument,_tmpStopMessage,_tmpLastStopAt,_tmpExhaustion,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This one-shot query releases its statement as soon as the cursor is closed. The flow
          // in observeAll must keep its statement instead.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up a single brief by agentId. It suspends until the read finishes and returns null when
  // nothing matches.
  @Override
  public Object byAgent(final String agentId, final Continuation<? super BriefEntity> $completion) {
    final String _sql = "SELECT * FROM briefs WHERE agentId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The agentId is bound on the caller's thread before the query is dispatched, so the callable
    // only runs the statement.
    _statement.bindString(_argIndex, agentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<BriefEntity>() {
      @Override
      @Nullable
      public BriefEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfAgentId = CursorUtil.getColumnIndexOrThrow(_cursor, "agentId");
          final int _cursorIndexOfProfileId = CursorUtil.getColumnIndexOrThrow(_cursor, "profileId");
          final int _cursorIndexOfWorkspaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceId");
          final int _cursorIndexOfWorkspaceName = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceName");
          final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
          final int _cursorIndexOfBoundaries = CursorUtil.getColumnIndexOrThrow(_cursor, "boundaries");
          final int _cursorIndexOfDoneCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "doneCriteria");
          final int _cursorIndexOfFinalAction = CursorUtil.getColumnIndexOrThrow(_cursor, "finalAction");
          final int _cursorIndexOfBudgetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetMinutes");
          final int _cursorIndexOfBudgetContextPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetContextPercent");
          final int _cursorIndexOfBudgetLimitPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetLimitPercent");
          final int _cursorIndexOfSkipPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "skipPlan");
          final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
          final int _cursorIndexOfGrantedRules = CursorUtil.getColumnIndexOrThrow(_cursor, "grantedRules");
          final int _cursorIndexOfPlanJson = CursorUtil.getColumnIndexOrThrow(_cursor, "planJson");
          final int _cursorIndexOfInterpreter = CursorUtil.getColumnIndexOrThrow(_cursor, "interpreter");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfExecutionStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "executionStartedAt");
          final int _cursorIndexOfEventsSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "eventsSeen");
          final int _cursorIndexOfAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "allowed");
          final int _cursorIndexOfDenied = CursorUtil.getColumnIndexOrThrow(_cursor, "denied");
          final int _cursorIndexOfAsked = CursorUtil.getColumnIndexOrThrow(_cursor, "asked");
          final int _cursorIndexOfLastTool = CursorUtil.getColumnIndexOrThrow(_cursor, "lastTool");
          final int _cursorIndexOfLastArgument = CursorUtil.getColumnIndexOrThrow(_cursor, "lastArgument");
          final int _cursorIndexOfStopMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "stopMessage");
          final int _cursorIndexOfLastStopAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStopAt");
          final int _cursorIndexOfExhaustion = CursorUtil.getColumnIndexOrThrow(_cursor, "exhaustion");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final BriefEntity _result;
          // Only the first row is read. With no match the result is null, not an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpAgentId;
            _tmpAgentId = _cursor.getString(_cursorIndexOfAgentId);
            final String _tmpProfileId;
            _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
            final String _tmpWorkspaceId;
            _tmpWorkspaceId = _cursor.getString(_cursorIndexOfWorkspaceId);
            final String _tmpWorkspaceName;
            _tmpWorkspaceName = _cursor.getString(_cursorIndexOfWorkspaceName);
            final String _tmpGoal;
            _tmpGoal = _cursor.getString(_cursorIndexOfGoal);
            final String _tmpBoundaries;
            _tmpBoundaries = _cursor.getString(_cursorIndexOfBoundaries);
            final String _tmpDoneCriteria;
            _tmpDoneCriteria = _cursor.getString(_cursorIndexOfDoneCriteria);
            final String _tmpFinalAction;
            _tmpFinalAction = _cursor.getString(_cursorIndexOfFinalAction);
            final Integer _tmpBudgetMinutes;
            if (_cursor.isNull(_cursorIndexOfBudgetMinutes)) {
              _tmpBudgetMinutes = null;
            } else {
              _tmpBudgetMinutes = _cursor.getInt(_cursorIndexOfBudgetMinutes);
            }
            final Integer _tmpBudgetContextPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetContextPercent)) {
              _tmpBudgetContextPercent = null;
            } else {
              _tmpBudgetContextPercent = _cursor.getInt(_cursorIndexOfBudgetContextPercent);
            }
            final Integer _tmpBudgetLimitPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetLimitPercent)) {
              _tmpBudgetLimitPercent = null;
            } else {
              _tmpBudgetLimitPercent = _cursor.getInt(_cursorIndexOfBudgetLimitPercent);
            }
            final boolean _tmpSkipPlan;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSkipPlan);
            _tmpSkipPlan = _tmp != 0;
            final String _tmpPhase;
            _tmpPhase = _cursor.getString(_cursorIndexOfPhase);
            final String _tmpGrantedRules;
            _tmpGrantedRules = _cursor.getString(_cursorIndexOfGrantedRules);
            final String _tmpPlanJson;
            if (_cursor.isNull(_cursorIndexOfPlanJson)) {
              _tmpPlanJson = null;
            } else {
              _tmpPlanJson = _cursor.getString(_cursorIndexOfPlanJson);
            }
            final String _tmpInterpreter;
            if (_cursor.isNull(_cursorIndexOfInterpreter)) {
              _tmpInterpreter = null;
            } else {
              _tmpInterpreter = _cursor.getString(_cursorIndexOfInterpreter);
            }
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final Long _tmpExecutionStartedAt;
            if (_cursor.isNull(_cursorIndexOfExecutionStartedAt)) {
              _tmpExecutionStartedAt = null;
            } else {
              _tmpExecutionStartedAt = _cursor.getLong(_cursorIndexOfExecutionStartedAt);
            }
            final int _tmpEventsSeen;
            _tmpEventsSeen = _cursor.getInt(_cursorIndexOfEventsSeen);
            final int _tmpAllowed;
            _tmpAllowed = _cursor.getInt(_cursorIndexOfAllowed);
            final int _tmpDenied;
            _tmpDenied = _cursor.getInt(_cursorIndexOfDenied);
            final int _tmpAsked;
            _tmpAsked = _cursor.getInt(_cursorIndexOfAsked);
            final String _tmpLastTool;
            if (_cursor.isNull(_cursorIndexOfLastTool)) {
              _tmpLastTool = null;
            } else {
              _tmpLastTool = _cursor.getString(_cursorIndexOfLastTool);
            }
            final String _tmpLastArgument;
            if (_cursor.isNull(_cursorIndexOfLastArgument)) {
              _tmpLastArgument = null;
            } else {
              _tmpLastArgument = _cursor.getString(_cursorIndexOfLastArgument);
            }
            final String _tmpStopMessage;
            if (_cursor.isNull(_cursorIndexOfStopMessage)) {
              _tmpStopMessage = null;
            } else {
              _tmpStopMessage = _cursor.getString(_cursorIndexOfStopMessage);
            }
            final String _tmpLastStopAt;
            if (_cursor.isNull(_cursorIndexOfLastStopAt)) {
              _tmpLastStopAt = null;
            } else {
              _tmpLastStopAt = _cursor.getString(_cursorIndexOfLastStopAt);
            }
            final String _tmpExhaustion;
            if (_cursor.isNull(_cursorIndexOfExhaustion)) {
              _tmpExhaustion = null;
            } else {
              _tmpExhaustion = _cursor.getString(_cursorIndexOfExhaustion);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new BriefEntity(_tmpAgentId,_tmpProfileId,_tmpWorkspaceId,_tmpWorkspaceName,_tmpGoal,_tmpBoundaries,_tmpDoneCriteria,_tmpFinalAction,_tmpBudgetMinutes,_tmpBudgetContextPercent,_tmpBudgetLimitPercent,_tmpSkipPlan,_tmpPhase,_tmpGrantedRules,_tmpPlanJson,_tmpInterpreter,_tmpStartedAt,_tmpExecutionStartedAt,_tmpEventsSeen,_tmpAllowed,_tmpDenied,_tmpAsked,_tmpLastTool,_tmpLastArgument,_tmpStopMessage,_tmpLastStopAt,_tmpExhaustion,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released after the cursor closes, whether mapping succeeded or threw.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up the draft for a workspace. It suspends until the read finishes and returns null when
  // no draft is stored.
  @Override
  public Object draft(final String workspaceId,
      final Continuation<? super BriefDraftEntity> $completion) {
    final String _sql = "SELECT * FROM brief_drafts WHERE workspaceId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The workspaceId is bound before dispatch, the same way as in byAgent.
    _statement.bindString(_argIndex, workspaceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<BriefDraftEntity>() {
      @Override
      @Nullable
      public BriefDraftEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWorkspaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspaceId");
          final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
          final int _cursorIndexOfBoundaries = CursorUtil.getColumnIndexOrThrow(_cursor, "boundaries");
          final int _cursorIndexOfDoneCriteria = CursorUtil.getColumnIndexOrThrow(_cursor, "doneCriteria");
          final int _cursorIndexOfFinalAction = CursorUtil.getColumnIndexOrThrow(_cursor, "finalAction");
          final int _cursorIndexOfBudgetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetMinutes");
          final int _cursorIndexOfBudgetContextPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetContextPercent");
          final int _cursorIndexOfBudgetLimitPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetLimitPercent");
          final int _cursorIndexOfSkipPlan = CursorUtil.getColumnIndexOrThrow(_cursor, "skipPlan");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final BriefDraftEntity _result;
          // Only the ten draft columns are read. When no draft exists for the workspace, null is
          // returned.
          if (_cursor.moveToFirst()) {
            final String _tmpWorkspaceId;
            _tmpWorkspaceId = _cursor.getString(_cursorIndexOfWorkspaceId);
            final String _tmpGoal;
            _tmpGoal = _cursor.getString(_cursorIndexOfGoal);
            final String _tmpBoundaries;
            _tmpBoundaries = _cursor.getString(_cursorIndexOfBoundaries);
            final String _tmpDoneCriteria;
            _tmpDoneCriteria = _cursor.getString(_cursorIndexOfDoneCriteria);
            final String _tmpFinalAction;
            _tmpFinalAction = _cursor.getString(_cursorIndexOfFinalAction);
            final Integer _tmpBudgetMinutes;
            if (_cursor.isNull(_cursorIndexOfBudgetMinutes)) {
              _tmpBudgetMinutes = null;
            } else {
              _tmpBudgetMinutes = _cursor.getInt(_cursorIndexOfBudgetMinutes);
            }
            final Integer _tmpBudgetContextPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetContextPercent)) {
              _tmpBudgetContextPercent = null;
            } else {
              _tmpBudgetContextPercent = _cursor.getInt(_cursorIndexOfBudgetContextPercent);
            }
            final Integer _tmpBudgetLimitPercent;
            if (_cursor.isNull(_cursorIndexOfBudgetLimitPercent)) {
              _tmpBudgetLimitPercent = null;
            } else {
              _tmpBudgetLimitPercent = _cursor.getInt(_cursorIndexOfBudgetLimitPercent);
            }
            final boolean _tmpSkipPlan;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSkipPlan);
            // The same 1 or 0 encoding as the briefs table. Any nonzero value reads as true.
            _tmpSkipPlan = _tmp != 0;
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Argument order must match the BriefDraftEntity constructor and the draft INSERT
            // column list.
            _result = new BriefDraftEntity(_tmpWorkspaceId,_tmpGoal,_tmpBoundaries,_tmpDoneCriteria,_tmpFinalAction,_tmpBudgetMinutes,_tmpBudgetContextPercent,_tmpBudgetLimitPercent,_tmpSkipPlan,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // This DAO needs no type converters, because every column maps to a String, an integer type or a
  // boolean encoded inline as 1 or 0.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
