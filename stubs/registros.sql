-- Stand-in rows for what the real clock and guard systems write to provdb: two workers,
-- their clock records (registros, keyed by num_reloj) and guard records (vigilancia, keyed
-- by num_noi), one day of each outside the range of the sample faltas.xml.
INSERT INTO ftrabajador (num_noi, num_reloj, rfc) VALUES
    (101, 7, 'GOLA800101AB1'),
    (102, 8, 'PERM850505CD2');

INSERT INTO registros (RTRABAJADOR, RFECHA, RCONCEPTO) VALUES
    (7, '2026-03-02 08:01:12', 'ENTRADA'),
    (7, '2026-03-02 17:03:40', 'SALIDA'),
    (7, '2026-03-03 07:58:05', 'ENTRADA'),
    (7, '2026-03-09 08:00:00', 'ENTRADA'),
    (8, '2026-03-02 08:10:00', 'ENTRADA');

INSERT INTO vigilancia (num_noi, registro) VALUES
    (101, '2026-03-02 07:55:30'),
    (101, '2026-03-09 07:50:00'),
    (102, '2026-03-02 08:05:00');
