package net.caldetra.mea.db.migration;

/** Brings a database of any version below 10 to the current schema. */
public class MigrateV9ToV10 extends Migration {
}
