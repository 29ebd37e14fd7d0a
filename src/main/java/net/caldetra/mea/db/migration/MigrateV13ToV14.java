package net.caldetra.mea.db.migration;

/** Brings a database of any version below 14 to the current schema. */
public class MigrateV13ToV14 extends Migration {
}
