package net.caldetra.mea.db.migration;

/** Brings a database of any version below 9 to the current schema. */
public class MigrateV8ToV9 extends Migration {
}
