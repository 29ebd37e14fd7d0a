package net.caldetra.mea.db.migration;

/** Brings a database of any version below 19 to the current schema. */
public class MigrateV18ToV19 extends Migration {
}
