package net.caldetra.mea.db.migration;

/** Brings a database of any version below 11 to the current schema. */
public class MigrateV10ToV11 extends Migration {
}
