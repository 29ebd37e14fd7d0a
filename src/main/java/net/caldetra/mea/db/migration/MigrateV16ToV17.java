package net.caldetra.mea.db.migration;

/** Brings a database of any version below 17 to the current schema. */
public class MigrateV16ToV17 extends Migration {
}
