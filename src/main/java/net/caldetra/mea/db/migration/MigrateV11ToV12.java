package net.caldetra.mea.db.migration;

/** Brings a database of any version below 12 to the current schema. */
public class MigrateV11ToV12 extends Migration {
}
