/*
 * Stand-in for Health Connect, which Robolectric lacks (no provider app or platform service): a
 * HealthConnectClient over memory. insertRecords keeps records (giving each an id, with the app as
 * origin), readRecords filters by type and time range and pages by page size and token,
 * deleteRecords removes by client ids, aggregateGroupByPeriod sums StepsRecord.COUNT_TOTAL per
 * period, the permission controller answers what GRANTED holds (a run fills it as the permission
 * screen would) and the features answer history as available. Other members throw.
 * Installed by ShadowHealthConnectClient.
 */
package ch.zalledor.opengym.host;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.HealthConnectFeatures;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.aggregate.AggregationResult;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration;
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod;
import androidx.health.connect.client.records.InstantaneousRecord;
import androidx.health.connect.client.records.IntervalRecord;
import androidx.health.connect.client.records.Record;
import androidx.health.connect.client.records.StepsRecord;
import androidx.health.connect.client.records.metadata.DataOrigin;
import androidx.health.connect.client.records.metadata.Metadata;
import androidx.health.connect.client.request.AggregateGroupByDurationRequest;
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest;
import androidx.health.connect.client.request.AggregateRequest;
import androidx.health.connect.client.request.ChangesTokenRequest;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ChangesResponse;
import androidx.health.connect.client.response.InsertRecordsResponse;
import androidx.health.connect.client.response.ReadRecordResponse;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public final class StandInHealthConnect implements HealthConnectClient {
    /** The permissions the user granted on the permission screen. */
    public static final Set<String> GRANTED = Collections.synchronizedSet(new HashSet<>());
    /** Every record kept, in insertion order. */
    public static final List<Record> RECORDS = Collections.synchronizedList(new ArrayList<>());

    private final String origin;

    public StandInHealthConnect(String packageName) {
        this.origin = packageName;
    }

    @Override
    public PermissionController getPermissionController() {
        return new PermissionController() {
            @Override public Object getGrantedPermissions(Continuation<? super Set<String>> c) {
                return new HashSet<>(GRANTED);
            }
            @Override public Object revokeAllPermissions(Continuation<? super Unit> c) {
                GRANTED.clear();
                return Unit.INSTANCE;
            }
        };
    }

    @Override
    public HealthConnectFeatures getFeatures() {
        // Every feature, history reading (4) among them, counts as available (2).
        return feature -> 2;
    }

    @Override
    public Object insertRecords(List<? extends Record> records, Continuation<? super InsertRecordsResponse> c) {
        // No permission in GRANTED is checked before writing, and readRecords checks none before
        // reading, where the real client throws SecurityException when a permission is missing.
        List<String> ids = new ArrayList<>();
        for (Record r : records) {
            String id = UUID.randomUUID().toString();
            set(r.getMetadata(), "id", id);
            set(r.getMetadata(), "dataOrigin", new DataOrigin(origin));
            // The caller's own record object is stored, and its Metadata is changed in place, so
            // the caller sees the new id and origin. The real client leaves passed records
            // unchanged.
            RECORDS.add(r);
            ids.add(id);
        }
        return new InsertRecordsResponse(ids);
    }

    private static void set(Metadata m, String field, Object value) {
        try {
            Field f = Metadata.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(m, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Object deleteRecords(KClass<? extends Record> type, List<String> ids, List<String> clientIds,
            Continuation<? super Unit> c) {
        Class<?> cls = JvmClassMappingKt.getJavaClass(type);
        synchronized (RECORDS) {
            RECORDS.removeIf(r -> cls.isInstance(r) && (ids.contains(r.getMetadata().getId())
                    || clientIds.contains(r.getMetadata().getClientRecordId())));
        }
        return Unit.INSTANCE;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Record> Object readRecords(ReadRecordsRequest<T> request,
            Continuation<? super ReadRecordsResponse<T>> c) {
        Class<?> cls = JvmClassMappingKt.getJavaClass(request.getRecordType());
        List<T> all = new ArrayList<>();
        synchronized (RECORDS) {
            for (Record r : RECORDS) {
                if (cls.isInstance(r) && within(request.getTimeRangeFilter(), timeOf(r))) all.add((T) r);
            }
        }
        Comparator<T> order = Comparator.comparing(StandInHealthConnect::timeOf);
        all.sort(request.getAscendingOrder() ? order : order.reversed());
        // The page token is just the index of the next record. For example, with page size 2 over
        // 5 records, the tokens run "2", "4" and then null.
        int from = request.getPageToken() == null ? 0 : Integer.parseInt(request.getPageToken());
        int to = Math.min(all.size(), from + request.getPageSize());
        return new ReadRecordsResponse<>(new ArrayList<>(all.subList(from, to)), to < all.size() ? String.valueOf(to) : null);
    }

    private static Instant timeOf(Record r) {
        return r instanceof InstantaneousRecord ? ((InstantaneousRecord) r).getTime() : ((IntervalRecord) r).getStartTime();
    }

    private static Instant instant(Instant exact, LocalDateTime local) {
        return exact != null ? exact : local == null ? null : local.atZone(ZoneId.systemDefault()).toInstant();
    }

    private static boolean within(TimeRangeFilter f, Instant t) {
        Instant start = instant(f.getStartTime(), f.getLocalStartTime());
        Instant end = instant(f.getEndTime(), f.getLocalEndTime());
        return (start == null || !t.isBefore(start)) && (end == null || t.isBefore(end));
    }

    @Override
    public Object aggregateGroupByPeriod(AggregateGroupByPeriodRequest request,
            Continuation<? super List<AggregationResultGroupedByPeriod>> c) {
        // Only the local start time is read, so a filter built from Instants fails here. The
        // request's data origins are ignored.
        TimeRangeFilter range = request.getTimeRangeFilter$connect_client_release();
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime start = range.getLocalStartTime();
        LocalDateTime end = range.getLocalEndTime() != null ? range.getLocalEndTime() : LocalDateTime.now(zone);
        List<AggregationResultGroupedByPeriod> out = new ArrayList<>();
        for (LocalDateTime from = start; from.isBefore(end); ) {
            LocalDateTime to = from.plus(request.getTimeRangeSlicer$connect_client_release());
            TimeRangeFilter slice = TimeRangeFilter.between(from, to);
            long steps = 0;
            synchronized (RECORDS) {
                for (Record r : RECORDS) {
                    if (r instanceof StepsRecord && within(slice, timeOf(r))) steps += ((StepsRecord) r).getCount();
                }
            }
            Map<String, Long> longs = new HashMap<>();
            // Whatever metrics the request names, only StepsRecord.COUNT_TOTAL is ever filled, and
            // every result carries an empty set of data origins.
            if (steps > 0) longs.put(StepsRecord.COUNT_TOTAL.getMetricKey(), steps);
            out.add(new AggregationResultGroupedByPeriod(
                    new AggregationResult(longs, new HashMap<>(), new HashSet<>()), from, to, false));
            from = to;
        }
        return out;
    }

    @Override public Object updateRecords(List<? extends Record> records, Continuation<? super Unit> c) {
        throw new UnsupportedOperationException();
    }
    @Override public Object deleteRecords(KClass<? extends Record> type, TimeRangeFilter range, Continuation<? super Unit> c) {
        throw new UnsupportedOperationException();
    }
    @Override public <T extends Record> Object readRecord(KClass<T> type, String id, Continuation<? super ReadRecordResponse<T>> c) {
        throw new UnsupportedOperationException();
    }
    @Override public Object aggregate(AggregateRequest request, Continuation<? super AggregationResult> c) {
        throw new UnsupportedOperationException();
    }
    @Override public Object aggregateGroupByDuration(AggregateGroupByDurationRequest request,
            Continuation<? super List<AggregationResultGroupedByDuration>> c) {
        throw new UnsupportedOperationException();
    }
    @Override public Object getChangesToken(ChangesTokenRequest request, Continuation<? super String> c) {
        throw new UnsupportedOperationException();
    }
    @Override public Object getChanges(String token, Continuation<? super ChangesResponse> c) {
        throw new UnsupportedOperationException();
    }
}
