package net.caldetra.mea.db.migration;

/** Brings a database of any version below 21 to the current schema. */
public class MigrateV20toV21 extends Migration {
}
