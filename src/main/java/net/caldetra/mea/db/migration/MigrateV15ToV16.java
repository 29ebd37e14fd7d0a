package net.caldetra.mea.db.migration;

/** Brings a database of any version below 16 to the current schema. */
public class MigrateV15ToV16 extends Migration {
}
