CREATE TABLE ftrabajador (
    num_noi INT,
    num_reloj INT,
    rfc VARCHAR(13)
);

CREATE TABLE registros (
    RTRABAJADOR INT,
    RFECHA DATETIME,
    RCONCEPTO VARCHAR(20)
);

CREATE TABLE vigilancia (
    num_noi INT,
    registro DATETIME
);
