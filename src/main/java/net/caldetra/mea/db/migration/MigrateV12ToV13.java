package net.caldetra.mea.db.migration;

/** Brings a database of any version below 13 to the current schema. */
public class MigrateV12ToV13 extends Migration {
}
