package net.caldetra.mea.db.migration;

/** Brings a database of any version below 18 to the current schema. */
public class MigrateV17ToV18 extends Migration {
}
