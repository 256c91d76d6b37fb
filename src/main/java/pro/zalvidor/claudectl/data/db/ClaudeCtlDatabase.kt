/*
 * Declares the app's Room database at schema version 3 over seven entity tables and hands out its
 * DAOs. create opens it on the file claudectl.db and registers two migrations, so an install at
 * version 1 steps through 1→2 then 2→3 to reach version 3 in place. Each migration issues plain
 * SQL that has to produce exactly the schema Room derives from the entity classes.
 */
package pro.zalvidor.claudectl.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version requires a new Migration registered in create; with exportSchema set to false,
 * no schema file is generated to compare migrations against.
 */
@Database(
    entities = [
        ProfileEntity::class,
        WorkspaceEntity::class,
        RuleEntity::class,
        KnownHostEntity::class,
        ApprovalLogEntity::class,
        BriefEntity::class,
        BriefDraftEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class ClaudeCtlDatabase : RoomDatabase() {
    abstract fun profiles(): ProfileDao
    abstract fun workspaces(): WorkspaceDao
    abstract fun rules(): RuleDao
    abstract fun knownHosts(): KnownHostDao
    abstract fun approvalLog(): ApprovalLogDao
    abstract fun briefs(): BriefDao

    companion object {
        /**
         * Each call builds a separate database instance over the same file.
         */
        fun create(context: Context): ClaudeCtlDatabase =
            Room.databaseBuilder(context, ClaudeCtlDatabase::class.java, "claudectl.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()

        /** v1→v2 adds hostType and accessMethod to profiles; the defaults backfill existing rows. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE adds only one column per statement, hence two execSQL
                // calls.
                db.execSQL("ALTER TABLE profiles ADD COLUMN hostType TEXT NOT NULL DEFAULT 'SERVER'")
                db.execSQL("ALTER TABLE profiles ADD COLUMN accessMethod TEXT NOT NULL DEFAULT 'DIRECT'")
            }
        }

        /** v2→v3 adds the briefs and brief_drafts tables. New tables only — the shape must match
         *  [BriefEntity]/[BriefDraftEntity] column-for-column or Room refuses to open. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps this step from failing when the table is already present.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `briefs` (" +
                        "`agentId` TEXT NOT NULL, `profileId` TEXT NOT NULL, " +
                        "`workspaceId` TEXT NOT NULL, `workspaceName` TEXT NOT NULL, " +
                        "`goal` TEXT NOT NULL, `boundaries` TEXT NOT NULL, " +
                        "`doneCriteria` TEXT NOT NULL, `finalAction` TEXT NOT NULL, " +
                        "`budgetMinutes` INTEGER, `budgetContextPercent` INTEGER, " +
                        "`budgetLimitPercent` INTEGER, `skipPlan` INTEGER NOT NULL, " +
                        "`phase` TEXT NOT NULL, `grantedRules` TEXT NOT NULL, " +
                        "`planJson` TEXT, `interpreter` TEXT, " +
                        "`startedAt` INTEGER NOT NULL, `executionStartedAt` INTEGER, " +
                        "`eventsSeen` INTEGER NOT NULL, `allowed` INTEGER NOT NULL, " +
                        "`denied` INTEGER NOT NULL, `asked` INTEGER NOT NULL, " +
                        "`lastTool` TEXT, `lastArgument` TEXT, `stopMessage` TEXT, " +
                        "`lastStopAt` TEXT, `exhaustion` TEXT, " +
                        "`updatedAt` INTEGER NOT NULL, PRIMARY KEY(`agentId`))",
                )
                // The index name follows Room's index_<table>_<column> pattern so it matches the
                // Index declared on BriefEntity; any other name would fail Room's schema check
                // when the database opens.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_briefs_workspaceId` ON `briefs` (`workspaceId`)")
                // brief_drafts holds at most one draft per workspace, since workspaceId is its
                // primary key.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `brief_drafts` (" +
                        "`workspaceId` TEXT NOT NULL, `goal` TEXT NOT NULL, " +
                        "`boundaries` TEXT NOT NULL, `doneCriteria` TEXT NOT NULL, " +
                        "`finalAction` TEXT NOT NULL, `budgetMinutes` INTEGER, " +
                        "`budgetContextPercent` INTEGER, `budgetLimitPercent` INTEGER, " +
                        "`skipPlan` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`workspaceId`))",
                )
            }
        }
    }
}
