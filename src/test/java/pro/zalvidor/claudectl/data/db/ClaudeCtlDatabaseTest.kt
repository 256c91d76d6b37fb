package pro.zalvidor.claudectl.data.db

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.zalvidor.claudectl.agent.SessionBrief
import pro.zalvidor.claudectl.data.repo.BriefRepository
import pro.zalvidor.claudectl.data.repo.ProfileRepository
import pro.zalvidor.claudectl.data.security.AndroidKeystoreKeyProvider
import pro.zalvidor.claudectl.data.security.SecretVault
import pro.zalvidor.claudectl.domain.AccessMethod
import pro.zalvidor.claudectl.domain.HostType

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClaudeCtlDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aVersionOneDatabaseIsMigratedToTheCurrentSchemaKeepingItsRows() = runBlocking {
        // Version 1 had everything but the profile's hostType/accessMethod and the brief tables.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("claudectl.db").apply { parentFile!!.mkdirs() }, null).use { v1 ->
            V1_SCHEMA.forEach(v1::execSQL)
            v1.execSQL(
                "INSERT INTO profiles (id, name, host, port, username, authMethod, secret_auth_bound, key_auth_bound, " +
                    "useTmux, agentLimit, defaultAutoApprove, biometricRequired, createdAt, sortIndex) " +
                    "VALUES ('p1', 'box', 'box.lan', 22, 'me', 'PASSWORD', 0, 0, 1, 5, 0, 0, 1, 0)",
            )
            v1.execSQL("INSERT INTO workspaces VALUES ('w1', 'p1', 'api', '/srv/api', 0, 'sonnet', 'abc', 1)")
            v1.version = 1
        }

        val db = ClaudeCtlDatabase.create(context)
        try {
            val profiles = ProfileRepository(db.profiles(), db.workspaces(), SecretVault(AndroidKeystoreKeyProvider()))
            val profile = profiles.profile("p1")!!
            assertEquals(HostType.SERVER to AccessMethod.DIRECT, profile.hostType to profile.accessMethod)
            assertEquals(listOf("/srv/api"), profiles.workspaces("p1").map { it.path })

            val briefs = BriefRepository(db.briefs())
            briefs.saveDraft("w1", SessionBrief(goal = "Tidy up"))
            assertEquals(SessionBrief(goal = "Tidy up"), briefs.draft("w1"))
        } finally {
            db.close()
        }
    }

    private companion object {
        val V1_SCHEMA = listOf(
            "CREATE TABLE `profiles` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `host` TEXT NOT NULL, " +
                "`port` INTEGER NOT NULL, `username` TEXT NOT NULL, `authMethod` TEXT NOT NULL, `secretIv` BLOB, " +
                "`secretCipher` BLOB, `secret_auth_bound` INTEGER NOT NULL DEFAULT 0, `keyIv` BLOB, `keyCipher` BLOB, " +
                "`key_auth_bound` INTEGER NOT NULL DEFAULT 0, `keyType` TEXT, `keyBits` INTEGER, `keyComment` TEXT, " +
                "`useTmux` INTEGER NOT NULL, `agentLimit` INTEGER NOT NULL, `defaultAutoApprove` INTEGER NOT NULL, " +
                "`biometricRequired` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `sortIndex` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`))",
            "CREATE TABLE `workspaces` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                "`path` TEXT NOT NULL, `autoApproveLevel` INTEGER NOT NULL, `model` TEXT NOT NULL, `hash` TEXT NOT NULL, " +
                "`createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX `index_workspaces_profileId` ON `workspaces` (`profileId`)",
            "CREATE TABLE `rules` (`id` TEXT NOT NULL, `profileId` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                "`pattern` TEXT NOT NULL, `builtIn` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                "FOREIGN KEY(`profileId`) REFERENCES `profiles`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX `index_rules_profileId_kind_builtIn_pattern` ON `rules` (`profileId`, `kind`, `builtIn`, `pattern`)",
            "CREATE INDEX `index_rules_profileId` ON `rules` (`profileId`)",
            "CREATE TABLE `known_hosts` (`id` TEXT NOT NULL, `hostPort` TEXT NOT NULL, `keyType` TEXT NOT NULL, " +
                "`base64Key` TEXT NOT NULL, `fingerprintSha256` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
            "CREATE TABLE `approval_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, " +
                "`profileId` TEXT NOT NULL, `agentId` TEXT, `workspaceName` TEXT, `kind` TEXT NOT NULL, `tool` TEXT, " +
                "`command` TEXT NOT NULL, `level` INTEGER NOT NULL, `ruleText` TEXT)",
        )
    }
}
